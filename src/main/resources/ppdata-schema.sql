-- Tables of the PPData database that the preconversion run reads.
-- pool: the images of the parts, keyed by image, version, language and usage; p_imgtype is
-- "svg" for SVG data (plain, zlib or gzip) and empty for raster data.
CREATE TABLE pool (
    p_images VARCHAR(255) NOT NULL,
    p_ver VARCHAR(255) NOT NULL,
    p_sprach VARCHAR(255) NOT NULL,
    p_usage VARCHAR(255) NOT NULL,
    p_imgtype VARCHAR(255) NOT NULL,
    p_data BLOB,
    PRIMARY KEY (p_images, p_ver, p_sprach, p_usage)
);

-- esheet: the sheets of the schematics, keyed by schema, schema version and sheet.
CREATE TABLE esheet (
    es_schema VARCHAR(255) NOT NULL,
    es_schemaver VARCHAR(255) NOT NULL,
    es_sheet VARCHAR(255) NOT NULL,
    es_data BLOB,
    PRIMARY KEY (es_schema, es_schemaver, es_sheet)
);
