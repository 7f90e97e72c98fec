-- Stand-in sample rows for the platform's OAuth state table.
INSERT INTO oauth_state (state_value, tenant_id) VALUES ('state-alpha', 501);
INSERT INTO oauth_state (state_value, tenant_id) VALUES ('state-beta', 502);
