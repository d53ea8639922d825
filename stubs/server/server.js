// Stands in for the two servers the app talks to (see shared docs, servers.md):
// - the middleware API (MiddlewareFacade, MiddlewareInterface): POST /register, /login, /org_create;
// - the sync server (CouchDbManager.URL_FORMAT): pouchdb-server's express app, in memory.
// Both are served on one loopback port; the middleware routes come first, every other path is
// the CouchDB side. The CouchDB admin is admin/admin.
//
// Start: node stubs/server/server.js [port]   (no port or 0: a free port)
// Once ready it prints one line on stdout:
//   termin3-stub listening on http://127.0.0.1:<port>
// It stops on its own when its parent process ends.

'use strict';

const crypto = require('crypto');
const express = require('express');
const PouchDB = require('pouchdb-core')
    .plugin(require('pouchdb-adapter-http'))
    .plugin(require('pouchdb-replication'))
    .plugin(require('pouchdb-mapreduce'))
    .plugin(require('pouchdb-adapter-memory'));

const ADMIN_AUTH = basic('admin', 'admin');

// e-mail -> user database name (= sync account name)
const accounts = new Map();
let base;

const pouchApp = require('express-pouchdb')(PouchDB, {inMemoryConfig: true, logPath: '/dev/null'});
const app = express();

function basic(user, pass) {
    return 'Basic ' + Buffer.from(user + ':' + pass).toString('base64');
}

// the app URL-encodes each value and Retrofit encodes it again
function params(req) {
    const result = {};
    for (const [key, value] of new URL(req.url, 'http://x').searchParams) {
        result[key] = decodeURIComponent(value.replace(/\+/g, ' '));
    }
    return result;
}

// the date shape of CouchDbParseUtil: UTC with milliseconds and a Z
function jsonDate(d) {
    return d.toISOString();
}

function newDbName(prefix) {
    return prefix + crypto.randomBytes(8).toString('hex');
}

async function couch(method, path, body) {
    const res = await fetch(base + path, {
        method: method,
        headers: {'Authorization': ADMIN_AUTH, 'Content-Type': 'application/json'},
        body: body === undefined ? undefined : JSON.stringify(body)
    });
    const json = await res.json();
    if (!res.ok) {
        throw new Error(method + ' ' + path + ' answered ' + res.status + ' ' + JSON.stringify(json));
    }
    return json;
}

// a database only the given account (and the admin) may read and write
async function createDb(name, member) {
    await couch('PUT', '/' + name);
    await couch('PUT', '/' + name + '/_security',
        {admins: {names: [], roles: []}, members: {names: [member], roles: []}});
}

function route(path, handler) {
    app.post(path, async (req, res) => {
        let answer;
        try {
            answer = await handler(params(req));
        } catch (e) {
            answer = {ok: false, info_code: 'server_error', info: e.message};
        }
        res.status(200).json(answer);
    });
}

route('/register', async (q) => {
    if (!q.email_primary || !q.pass || !q.name) {
        return {ok: false, info_code: 'registration_fields_missing', info: 'email_primary, pass and name are needed'};
    }
    if (accounts.has(q.email_primary)) {
        return {ok: false, info_code: 'registration_email_taken', info: 'This e-mail is already registered'};
    }
    const db = newDbName('u');
    await couch('PUT', '/_users/org.couchdb.user:' + db,
        {name: db, password: q.pass, roles: [], type: 'user'});
    await createDb(db, db);
    await couch('POST', '/' + db, {
        type: 'user', username: q.email_primary, name: q.name, db: db,
        time_create: jsonDate(new Date()), info: {user_entered_app: false}
    });
    accounts.set(q.email_primary, db);
    return {ok: true, info_code: 'registration_ok', info: 'Registered'};
});

route('/login', async (q) => {
    const db = accounts.get(q.user);
    if (db && q.pass) {
        const res = await fetch(base + '/_session', {headers: {'Authorization': basic(db, q.pass)}});
        if (res.status === 200 && (await res.json()).userCtx.name === db) {
            return {ok: true, db: db, info_code: 'login_ok', info: 'Logged in'};
        }
    }
    return {ok: false, info_code: 'login_failed', info: 'Wrong e-mail or password'};
});

route('/org_create', async (q) => {
    const db = accounts.get(q.username);
    if (!db || !q.user_id || !q.name) {
        return {ok: false, info_code: 'org_create_failed', info: 'Unknown user or no organization name'};
    }
    const user = await couch('GET', '/' + db + '/' + encodeURIComponent(q.user_id));
    const orgDb = newDbName('o');
    await createDb(orgDb, db);
    await couch('POST', '/' + orgDb, {
        type: 'org', name: q.name, business: q.business, working_hours_from: q.working_hours_from,
        working_hours_to: q.working_hours_to, db: orgDb
    });
    await couch('POST', '/' + orgDb,
        {type: 'staff', id_user: user._id, name: user.name, username: user.username, db_user: db});
    return {ok: true, db: orgDb, info_code: 'org_create_ok', info: 'Organization created'};
});

app.use(pouchApp);

const parentPid = process.ppid;
setInterval(() => {
    if (process.ppid !== parentPid) {
        process.exit(0);
    }
}, 1000);

pouchApp.couchConfig.set('admins', 'admin', 'admin', () => {
    const server = app.listen(Number(process.argv[2] || 0), '127.0.0.1', () => {
        base = 'http://127.0.0.1:' + server.address().port;
        console.log('termin3-stub listening on ' + base);
    });
});
