CREATE TABLE IF NOT EXISTS t_meta_entityinfo (fid VARCHAR(100), ftablename VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_objecttyperef (fobjecttypeid VARCHAR(100), fentityid VARCHAR(100),
    frefobjecttypeid VARCHAR(100), ftablename VARCHAR(100));
CREATE TABLE IF NOT EXISTS T_META_BIZUNITRELFORM (fformid VARCHAR(100), fbizappid VARCHAR(100));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(100), fnumber VARCHAR(100), ftype CHAR(1),
    fmasterid VARCHAR(100), fdata VARCHAR, fmodeltype VARCHAR(50));
