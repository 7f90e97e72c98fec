-- Stand-in for the platform's OAuth state table.
CREATE TABLE oauth_state (
    state_value VARCHAR(255) NOT NULL,
    tenant_id BIGINT NOT NULL
);
