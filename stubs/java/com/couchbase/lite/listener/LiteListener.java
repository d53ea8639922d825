// Stand-in for com.couchbase.lite.listener.LiteListener of Couchbase Lite's listener module (its
// server is Android-only): a small HTTP server on the loopback address, with basic auth, serving
// the manager's databases to a push replication: _local checkpoints, _revs_diff and _bulk_docs
// as the pusher sends it (new_edits=false). Those are all the requests a filtered push makes.
package com.couchbase.lite.listener;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Manager;
import com.couchbase.lite.RevisionList;
import com.couchbase.lite.Status;
import com.couchbase.lite.internal.RevisionInternal;
import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LiteListener implements Runnable {

    private final Manager manager;
    private final HttpServer server;

    /** Binds at once, so getListenPort is right before run; a taken port gives a free one. */
    public LiteListener(Manager manager, int suggestedPort, final Credentials credentials) {
        this.manager = manager;
        try {
            server = bind(suggestedPort);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        }).setAuthenticator(new BasicAuthenticator("CouchDB") {
            @Override
            public boolean checkCredentials(String user, String password) {
                return credentials.getLogin().equals(user) && credentials.getPassword().equals(password);
            }
        });
    }

    private static HttpServer bind(int port) throws IOException {
        try {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (BindException e) {
            return HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        }
    }

    @Override
    public void run() {
        server.start();
    }

    public int getListenPort() {
        return server.getAddress().getPort();
    }

    private void respond(HttpExchange exchange) throws IOException {
        int status = Status.OK;
        Object body;
        try {
            // "/<db>/<rest>"; the rest may be "_local/<id>"
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/", 2);
            String method = exchange.getRequestMethod();
            String rest = path.length > 1 ? path[1] : "";
            Database db = manager.getExistingDatabase(path[0]);
            if (db == null)
                throw new CouchbaseLiteException(Status.NOT_FOUND);
            if (rest.startsWith("_local/") && method.equals("GET")) {
                RevisionInternal rev = db.getLocalDocument(rest, null);
                if (rev == null)
                    throw new CouchbaseLiteException(Status.NOT_FOUND);
                body = rev.getProperties();
            } else if (rest.startsWith("_local/") && method.equals("PUT")) {
                Map<String, Object> props = read(exchange);
                props.put("_id", rest);
                RevisionInternal rev = db.putLocalRevision(new RevisionInternal(props), (String) props.get("_rev"), true);
                status = Status.CREATED;
                body = ok(rest, rev.getRevID());
            } else if (rest.equals("_revs_diff") && method.equals("POST")) {
                body = revsDiff(db, read(exchange));
            } else if (rest.equals("_bulk_docs") && method.equals("POST")) {
                status = Status.CREATED;
                body = bulkDocs(db, read(exchange), source(exchange));
            } else {
                throw new CouchbaseLiteException(Status.NOT_FOUND);
            }
        } catch (CouchbaseLiteException e) {
            status = e.getCBLStatus().getHTTPCode();
            body = error(e.getCBLStatus());
        }
        byte[] out = Manager.getObjectMapper().writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    /** Answers, per document, the revisions this database does not have yet. */
    private static Map<String, Object> revsDiff(Database db, Map<String, Object> request) {
        RevisionList revs = new RevisionList();
        for (Map.Entry<String, Object> doc : request.entrySet())
            for (Object revId : (List<?>) doc.getValue())
                revs.add(new RevisionInternal(doc.getKey(), (String) revId, false));
        db.findMissingRevisions(revs);
        Map<String, Object> result = new HashMap<>();
        for (RevisionInternal rev : revs) {
            Map<String, List<String>> missing = (Map<String, List<String>>) result.get(rev.getDocID());
            if (missing == null) {
                missing = new HashMap<>();
                missing.put("missing", new ArrayList<String>());
                result.put(rev.getDocID(), missing);
            }
            missing.get("missing").add(rev.getRevID());
        }
        return result;
    }

    /** Stores revisions as they are, with their history (the pusher sends new_edits=false). */
    private static List<Object> bulkDocs(Database db, Map<String, Object> request, URL source) {
        List<Object> result = new ArrayList<>();
        for (Map<String, Object> doc : (List<Map<String, Object>>) request.get("docs")) {
            // new_edits is never read, so every document is stored with its given revision and
            // history. A CouchDB _bulk_docs without new_edits=false would make new revisions
            // instead.
            List<String> history = Database.parseCouchDBRevisionHistory(doc);
            doc.remove("_revisions");
            RevisionInternal rev = new RevisionInternal(doc);
            try {
                db.forceInsert(rev, history, source);
            } catch (CouchbaseLiteException e) {
                Map<String, Object> failed = error(e.getCBLStatus());
                failed.put("id", rev.getDocID());
                failed.put("rev", rev.getRevID());
                result.add(failed);
            }
        }
        return result;
    }

    /** Where the pushed revisions come from; a change with a source counts as external. */
    private static URL source(HttpExchange exchange) throws IOException {
        InetSocketAddress remote = exchange.getRemoteAddress();
        return new URL("http", remote.getHostString(), remote.getPort(), "/");
    }

    private static Map<String, Object> read(HttpExchange exchange) throws IOException {
        return Manager.getObjectMapper().readValue(exchange.getRequestBody(), Map.class);
    }

    private static Map<String, Object> ok(String id, String rev) {
        Map<String, Object> ok = new LinkedHashMap<>();
        ok.put("ok", true);
        ok.put("id", id);
        ok.put("rev", rev);
        return ok;
    }

    private static Map<String, Object> error(Status status) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("status", status.getHTTPCode());
        error.put("error", status.getHTTPMessage());
        return error;
    }
}
