CREATE TABLE IF NOT EXISTS frame_attachinfo (
    attachguid VARCHAR(50) PRIMARY KEY,
    attachfilename VARCHAR(500),
    contenttype VARCHAR(100),
    attachlength BIGINT,
    filepath VARCHAR(1000),
    attachstorageguid VARCHAR(50),
    cliengguid VARCHAR(50),
    cliengtag VARCHAR(100)
);
