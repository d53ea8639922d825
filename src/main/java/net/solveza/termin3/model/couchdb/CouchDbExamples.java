/*
 * Sample routines for reading Couchbase Lite data: reading a property from a document, running a
 * view query and logging the document ID of each row, and logging staff roles for one entity
 * returned by CouchDbFacade. None of these routines writes to the database; results only go to the
 * debug log or back to the caller.
 */
package net.solveza.termin3.model.couchdb;

import android.app.Activity;
import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.solveza.termin3.model.couchdb.entities.StaffEntity;
import net.solveza.termin3.model.couchdb.entities.TerminEntity;
import net.solveza.termin3.utils.LogUtil;

@SuppressWarnings("unused")
public class CouchDbExamples {


    private static final String TAG = LogUtil.calculateTag(CouchDbExamples.class);

    /**
     * Returns the name property taken from the document's full properties map. The result is null
     * when the document has no such property, and the cast throws if the value is not a String.
     */
    public static String readParameterName(Document doc) {
        //Java read example
        String name = (String) doc.getProperty("name");

        Map<String, Object> properties = doc.getProperties();
        return (String) properties.get("name");
    }

    public static void printQueryToLog(View view) {

        // Runs the view's default query; a query failure is logged as an error instead of being
        // thrown.
        Query query = view.createQuery();
        try {
            QueryEnumerator rowEnum = query.run();
            for (Iterator<QueryRow> it = rowEnum; it.hasNext();) {
                QueryRow row = it.next();
                Log.d(TAG, "Document ID:" + row.getDocumentId());
            }
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Error querying view.", e);
        }
    }


    public static void printTerminStaffNames (Activity activity){

        LinkedList<TerminEntity> results = CouchDbFacade.getInstance().getTerminBetween(null, null, null);
        // Only the first entity's staff are read, so the list returned by getTerminBetween must
        // not be empty here.
        List<StaffEntity> res = results.get(0).getStaff();
        for (StaffEntity staff : res) {
            // Only the occupations doctor and technician are logged, and any other value is
            // skipped; a null occupation would make the string switch throw NullPointerException.
            switch (staff.getOccupationInCurrentTermin()){
                case "doctor":{
                    Log.d(TAG, String.format("Doctor: %s", staff.getName()));
                    break;
                }case "technician":{
                    Log.d(TAG, String.format("Technician: %s", staff.getName()));
                    break;
                }
            }
        }
    }

}
