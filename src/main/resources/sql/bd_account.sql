CREATE TABLE IF NOT EXISTS t_bd_accountusereg (fcreateorgid BIGINT DEFAULT 0, fdataid BIGINT, fuseorgid BIGINT,
    fassignorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0', fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_bd_accountexc (fdataid BIGINT, fcreateorgid BIGINT DEFAULT 0, fuseorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_bd_account_u (fdataid BIGINT, fuseorgid BIGINT);
