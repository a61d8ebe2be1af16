CREATE TABLE IF NOT EXISTS t_gl_cashflowitemusereg (fcreateorgid BIGINT DEFAULT 0, fdataid BIGINT, fuseorgid BIGINT,
    fassignorgid BIGINT DEFAULT 0, fctrlstrategy VARCHAR(10), fisassign CHAR(1) DEFAULT '0', fseq INT DEFAULT 0);
CREATE TABLE IF NOT EXISTS t_gl_cashflowitemexc (fdataid BIGINT, fcreateorgid BIGINT DEFAULT 0, fuseorgid BIGINT);
CREATE TABLE IF NOT EXISTS t_gl_cashflowitem_u (fdataid BIGINT, fuseorgid BIGINT);
