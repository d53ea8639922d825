package net.solveza.termin3.model.couchdb.codes;

/**
 * <p>ClientOriginCode marks from were client was saved in device database.</p>
 */
public class ClientOriginCode {
    /**
     * These values record where a saved client came from.
     */
    public static final String COUCHDB = "couchdb";
    public static final String DEVICE = "device";
}
