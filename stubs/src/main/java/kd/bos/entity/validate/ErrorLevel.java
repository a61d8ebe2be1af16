/* Stand-in for the host platform (not the platform itself): the level of a message. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error, FatalError, Warning, Info
}
