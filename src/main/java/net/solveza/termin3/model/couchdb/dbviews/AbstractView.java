package net.solveza.termin3.model.couchdb.dbviews;

import android.util.Log;

import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.Document;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;
import com.couchbase.lite.QueryRow;
import com.couchbase.lite.View;
import com.couchbase.lite.internal.database.sqlite.exception.SQLiteDatabaseCorruptException;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import net.solveza.termin3.model.couchdb.entities.CommonEntity;
import net.solveza.termin3.model.couchdb.helpers.CrashHelper;
import net.solveza.termin3.utils.CodeUtil;
import net.solveza.termin3.utils.LogUtil;

/**
 * Abstract implementation of couchdb/sqlite views.
 * 
 */
public abstract class AbstractView {

	private static final String TAG = LogUtil.calculateTag(AbstractView.class);
	
	private boolean descending;
	private Object startKey;
	private Object endKey;
	protected List data;
	protected View view;
	protected Database database;
	
	/**
	 * Name of the view must be unique.
	 * It's a good practice to include class name, project name ...
	 */
	protected abstract String getViewName();
	
	
	/**
	 * Class of the object that is contained in data queue for reduce functions.
	 */
	protected Class getReduceResultClass() {
		return Number.class;
	}
	
	
	/**
	 * Handle only reduce functions that return one dimensional number value or
	 * one dimensional list values, taking only the first reduced row.
	 */
	synchronized public void refresh() {
		
        // The query is rebuilt on every refresh, so key and order changes made through the setters
        // take effect on the next read.
        Query query = view.createQuery();
        query.setStartKey(startKey);
        query.setEndKey(endKey);
        query.setDescending(descending);
        
        if(data == null) {
            data = new LinkedList();
        }
        // The same list instance is reused and cleared, so a list returned by an earlier call is
        // emptied and refilled by later refreshes.
        data.clear();
        
        try {
            QueryEnumerator result = query.run();
            
            boolean isReduceView = view.getReduce() != null;
            if(!isReduceView) {
                while(result.hasNext()) {
                    QueryRow row = result.next();
                    addDocumentToData(row.getDocument());
                }
            } else {
                // A reduce view is read from a second run of the query; only its first row is
                // used.
                QueryEnumerator reducedResult = query.run();
                QueryRow row =  reducedResult.next();
                
                if(getReduceResultClass() == List.class) {
                    
                	if(row != null && row.getValue() != null) {
                		data.addAll((Collection) row.getValue());
                	}
                    
                } else if(getReduceResultClass() == Number.class) {
                    
                	if(row == null) {
                		// An empty reduce result is stored as zero so numeric callers always find
                		// one element.
                		data.add(0);
                	} else {
                		data.add((Number) row.getValue());
                	}
                }
            }
            
        } catch (SQLiteDatabaseCorruptException e) {
        	CrashHelper.handleSQLDatabaseCorruption(e);
            
        } catch (CouchbaseLiteException e) {
        	Log.e(TAG, String.format("Error querying view %s.", getViewName()), e);
        	LogUtil.reportToDevelopers(e);
        }
	}
	
	/**
	 * Get results of map function.
	 */
	@SuppressWarnings("unchecked") public <T extends CommonEntity> LinkedList<T> getData() {
		// Every call runs the query again and returns the shared list, not a copy.
		refresh();
		return (LinkedList<T>) data;
	}
	
	/**
	 * Get results of reduce function for result that is numeric.
	 */
	public Number getReduceResultAsNumber() {
		
		refresh();
		
		// Returns zero when the query failed or matched nothing.
		if(CodeUtil.isEmpty(data) || data.size() == 0) {
			return 0;
		} else {
			return ((Number) data.get(0));
		}
		
	}
	
	/**
	 * Get results of reduce function for result that is list.
	 */
	public List getReduceResultAsList() {
		
		refresh();
		
		if(CodeUtil.isEmpty(data) || data.size() == 0) {
			// A fresh empty list is returned here, unlike the shared list returned when there are
			// results.
			return new LinkedList();
		} else {
			return data;
		}
	}
	
	public void setEndKey(Object endKey) {
		this.endKey = endKey;
		if(this.endKey instanceof String) {
		}
	}

	public void setStartKey(Object startKey) {
		this.startKey = startKey;
		if(this.startKey instanceof String) {
		}
	}
	
	/**
	 * Applies from the next refresh, which every getter performs.
	 */
	public void setDescending(boolean descending) {
		this.descending = descending;
	}
	
	/**
	 * Add document to data queue that will serve as result.
	 * 
	 * @param document
	 */
	abstract protected void addDocumentToData(Document document);
	
}
