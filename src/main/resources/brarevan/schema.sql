-- Tables of the team server, applied by Db statement by statement.

CREATE TABLE IF NOT EXISTS tbTreeNodes (
    NodeID INTEGER PRIMARY KEY AUTOINCREMENT,
    ParentNodeID INTEGER REFERENCES tbTreeNodes (NodeID),
    Name TEXT NOT NULL,
    Kind TEXT NOT NULL,
    Payload TEXT NOT NULL,
    CreatedAt TEXT NOT NULL,
    UpdatedAt TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS tbVaultEntries (
    VaultEntryID INTEGER PRIMARY KEY AUTOINCREMENT,
    NodeID INTEGER NOT NULL REFERENCES tbTreeNodes (NodeID),
    Label TEXT NOT NULL,
    Username TEXT NOT NULL,
    Cipher BLOB NOT NULL,
    CreatedAt TEXT NOT NULL,
    UpdatedAt TEXT NOT NULL
);

-- NodeID has no foreign key: audit rows keep the ids of deleted nodes, and NULL for no node.
CREATE TABLE IF NOT EXISTS tbAuditEvents (
    AuditEventID INTEGER PRIMARY KEY AUTOINCREMENT,
    OrgUserID INTEGER NOT NULL,
    NodeID INTEGER,
    Action TEXT NOT NULL,
    Detail TEXT NOT NULL,
    CreatedAt TEXT NOT NULL
);

CREATE TABLE IF NOT EXISTS tbApprovalRules (
    ApprovalRuleID INTEGER PRIMARY KEY AUTOINCREMENT,
    NodeID INTEGER NOT NULL REFERENCES tbTreeNodes (NodeID),
    Sentence TEXT NOT NULL,
    Coverage TEXT NOT NULL,
    OrgUserID INTEGER NOT NULL,
    CreatedAt TEXT NOT NULL
);

-- ApprovalRuleID has no foreign key: a deleted rule leaves its requests behind as expired.
CREATE TABLE IF NOT EXISTS tbApprovalRequests (
    ApprovalRequestID INTEGER PRIMARY KEY AUTOINCREMENT,
    ApprovalRuleID INTEGER NOT NULL,
    NodeID INTEGER NOT NULL REFERENCES tbTreeNodes (NodeID),
    OrgUserID INTEGER NOT NULL,
    Command TEXT NOT NULL,
    Reason TEXT NOT NULL,
    Status TEXT NOT NULL,
    CreatedAt TEXT NOT NULL,
    ExpiresAt TEXT NOT NULL,
    DecidedByOrgUserID INTEGER,
    DecidedAt TEXT
);
