CREATE TABLE IF NOT EXISTS t_fcm_financialcloselog (
    fid BIGINT PRIMARY KEY,
    forgid BIGINT DEFAULT 0,
    fbooktypeid BIGINT DEFAULT 0,
    fbizappid VARCHAR(100),
    fcurperiod BIGINT DEFAULT 0,
    fstate CHAR(1) DEFAULT '1',
    fclosestate CHAR(1) DEFAULT '0',
    fdealres VARCHAR(255),
    ffaildetails VARCHAR(512),
    fdetailslink VARCHAR(200),
    fdetailslink_tag VARCHAR
);
