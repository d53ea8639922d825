/*
 * Runs a Couchbase Lite LiteListener on its own thread so the manager's database is served over
 * HTTP on localhost behind fixed credentials. It also builds the URL that clients use to reach
 * that database. The constructor picks a port and starts the listener straight away. getURL then
 * combines the user, password, listener port and database name.
 */
package net.solveza.termin3.model.couchdb;

import com.couchbase.lite.listener.Credentials;
import com.couchbase.lite.listener.LiteListener;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;

import net.solveza.termin3.utils.DateUtil;
import net.solveza.termin3.utils.LogUtil;

public class CouchDbListener {


    private Thread listenerThread;
    private LiteListener listener;
    private int listenerPort;
    private CouchDbManager manager;

    public static final String LISTENER_USER = "t3local";

    public static final String LISTENER_PASS = "LISTENER_PASSWORD_PLACEHOLDER";

    public CouchDbListener(CouchDbManager manager) {
        // nextInt(8999) returns 0 to 8998, so the requested port lies between 1000 and 9998,
        // chosen from a generator seeded with the current time.
        this.listenerPort = (new Random(DateUtil.now().getTime()).nextInt(8999)) + 1000;
        this.manager = manager;
        this.startListener();
    }

    public void startListener() {
        listener = new LiteListener(manager.getManager(), listenerPort, new Credentials(LISTENER_USER, LISTENER_PASS));
        listenerThread = new Thread(listener);
        listenerThread.start();
        // The port is read back after the thread starts because the listener may report a
        // different port from the one requested, and getURL relies on this field.
        this.listenerPort = listener.getListenPort(); //set port from listener
    }

    public int getListenerPort() {
        return listenerPort;
    }

    public URL getURL() throws MalformedURLException {
        URL url = null;
        String urlString = String.format("http://%s:%s@localhost:%d/%s/", LISTENER_USER, LISTENER_PASS, listenerPort, manager.getDatabaseName());
        try {
            url = new URL(urlString);
        } catch (MalformedURLException ex) {
            // keep the listener password out of the report
            String reportedUrl = urlString.replace(LISTENER_PASS, "****");
            LogUtil.reportToDevelopers(new MalformedURLException(String.format("Replication URL [%s] not valid. Message: [%s] ", reportedUrl, ex.getLocalizedMessage())));
            url = null;
        }
        return url;
    }

}
