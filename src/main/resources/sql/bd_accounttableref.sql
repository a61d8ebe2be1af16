CREATE TABLE IF NOT EXISTS t_bd_accounttablerefusereg (fdataid BIGINT, fuseorgid BIGINT, fisassign CHAR(1) DEFAULT '0');
CREATE TABLE IF NOT EXISTS t_bd_accounttablerefexc (fdataid BIGINT, fuseorgid BIGINT);
