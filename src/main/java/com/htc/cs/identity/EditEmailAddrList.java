/*
 * Loads the account names stored by an accounts content provider and offers them as drop-down
 * suggestions in an AutoCompleteTextView, and can add a single name to that provider when it is
 * not already there. setAutoCompleteAdapterDelay wraps getAccountList in a workflow, runs it
 * through an AsyncWorkflowTask, and a result handler turns the returned list into an adapter for
 * the view. Both provider methods acquire an unstable provider client, log failures rather than
 * throw them, and release the client in a finally block once it was obtained.
 */
package com.htc.cs.identity;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.htc.lib1.cs.logging.HtcLogger;
import com.htc.lib1.cs.workflow.AsyncWorkflowTask;
import com.htc.lib1.cs.workflow.ModelException;
import com.htc.lib1.cs.workflow.UnexpectedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.ArrayList;

public class EditEmailAddrList {

    /**
     * One logger shared by every static method and nested class here.
     */
    private static HtcLogger sLogger = new IdentityLoggerFactory(EditEmailAddrList.class)
            .create();
    
    /**
     * Both the query and the insert use this URI, and both use its "_account" column.
     */
    private static final Uri ACCOUNT_URI =
            Uri.parse("content://com.htc.accounts/accounts");
    
    /**
     * Returns as soon as the task starts, so the adapter is set later, when the handler gets the
     * list. A null activity makes the GetArrayListWorkflow constructor throw
     * IllegalArgumentException before any task is built.
     */
    public static void setAutoCompleteAdapterDelay(final Activity activity, final AutoCompleteTextView adapterView) {
        Workflow.ResultHandler<ArrayList<String>> listener = new Workflow.ResultHandler<ArrayList<String>>() {

            @Override
            public boolean onResult(Activity activity, ArrayList<String> emailList) {
                
                // The list is copied to an array because the adapter constructor takes a String
                // array.
                String[] emailArray = emailList.toArray(new String[0]);
                
                adapterView.setAdapter(
                        new EditEmailAddrAdapter(activity, emailArray));
                
                return true;
            }
        };
        
        AsyncWorkflowTask<ArrayList<String>> accountsListGetter = 
                new AsyncWorkflowTask.Builder<ArrayList<String>>(activity,
                        new GetArrayListWorkflow(activity))
                .addResultHandler(listener)
                .build();

        
        // Starts the task; getAccountList runs inside the workflow's execute and its list reaches
        // the handler above.
        accountsListGetter.executeOnThreadPool();
    }
    
    /**
     * Lets getAccountList run as a Workflow, so AsyncWorkflowTask can execute it and pass the
     * result to handlers.
     */
    private static class GetArrayListWorkflow implements Workflow<ArrayList<String>> {
        private Activity mmActivity;
        
        public GetArrayListWorkflow(Activity activity) {
            if (activity == null)
                throw new IllegalArgumentException("'activity' is null.");

            mmActivity = activity;
        }

        @Override
        public ArrayList<String> execute() throws ModelException,
                UnexpectedException {
            
            // getAccountList logs connection failures and RemoteException and returns its list
            // anyway, so a failed lookup yields an empty suggestion list rather than an error.
            return getAccountList(mmActivity);
        }
        
    }
    
    /**
     * getView inflates its own row layout, so the layout resource passed to the superclass is 0.
     */
    private static class EditEmailAddrAdapter extends ArrayAdapter<String> {
        
        private LayoutInflater mmMyInflater;
        
        protected EditEmailAddrAdapter(Context context, String[] objects) {
            super(context, 0, objects);

            mmMyInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; a new one is inflated only when convertView is null.
            View view = convertView;

            String itemData = getItem(position);

            // inflate the view if none can be reused
            if (view == null) {
                view = mmMyInflater.inflate(R.layout.common_listitem_simple_dropdown, parent, false);
            }

            // Render the item data
            if (view != null) {
                // If the row layout has no view with id text, the row is returned without its text
                // set.
                final TextView textView = (TextView) view.findViewById(R.id.text);
                if (textView != null) {
                    textView.setText(itemData);

                }
            }

            return view;
        }
  
    }
    
    /**
     * Returns the names sorted ascending by "_account". If no client can be acquired, or the query
     * fails with RemoteException, the names gathered so far are returned, which is an empty list
     * when the query never yields a cursor.
     */
    public static ArrayList<String> getAccountList(Context context) {
        final ArrayList<String> accountList = new ArrayList<String>();
        String[] projection = {"_account"};
        
        ContentProviderClient provider = null;
        
        try {
            // An unstable client is used, and a RuntimeException from acquiring it is only logged,
            // leaving provider null for the check below.
            provider = context.getContentResolver().acquireUnstableContentProviderClient(ACCOUNT_URI);
        } catch (RuntimeException ex) {
            sLogger.warning(ex);
        }

        if (provider == null) {
            sLogger.error("Unable to make content provider connection.");

        } else {
            try {
                
                Cursor c = provider.query(ACCOUNT_URI, projection, 
                        null, null, 
                        "_account asc");
                
                if (c != null) {
                    // moveToFirst returns false for an empty cursor, so the loop is skipped and
                    // the list stays empty.
                    if (c.moveToFirst()) {
                        do {
                            // Index 0 is "_account", the only column in the projection.
                            String account = c.getString(0);
                            accountList.add(account);
                            sLogger.debugS("Found account " + account);
                        } while (c.moveToNext());
                    }

                    c.close();
                } else {
                    // A null cursor is turned into a RemoteException so it takes the same logging
                    // path as a provider failure.
                    throw new RemoteException("Query returns null cursor.");
            
                }

            } catch (RemoteException ex) {
                sLogger.error(ex);
            } finally{
                // Runs on both the success and RemoteException paths, so the client is released
                // whenever it was acquired.
                provider.release();
            }
        }
        return accountList;
    }

    
    /**
     * Adds the name only when no row already matches it, so repeated calls leave at most one row
     * per name from this method. Empty input and a failed connection both return without writing.
     */
    public static void updateEmailAddrToPublicAccount(String account, Context context) {
        boolean accountExist = false;
        
        if (TextUtils.isEmpty(account)) {

            sLogger.info("Skip updating email accounts: 'account' is null or empty.");
            return;
        }

        String[] projection = { 
                "_account"
        };
        ContentProviderClient provider = null;

        try {
            provider = context.getContentResolver().acquireUnstableContentProviderClient(
                    ACCOUNT_URI);
        } catch (RuntimeException rex) {
            sLogger.warning(rex);
        }
        if (provider == null) {
            sLogger.error("Unable to make provider connection.");
            
            return;
        }
        
        try {
            // The name is bound as a selection argument rather than joined into the selection
            // text.
            String selection = "_account=?";
            String[] selectionArg = { account };

            Cursor c = provider.query(ACCOUNT_URI, projection, selection, selectionArg,
                    null);

            /* 
             * We check if account already exists in com.htc.accounts or not. 
             */
            if (c != null) {
                // Any matching row counts as existing. If the cursor is null, accountExist stays
                // false and the insert below is attempted.
                if (c.getCount() > 0) {
                    accountExist = true;
                    sLogger.debug("Account existed.");
                }
                c.close(); // close cursor.
            }
            
            if (!accountExist) {
                ContentValues values = new ContentValues();
                values.put("_account", account);

                // The returned URI is only logged; the method reports nothing back to the caller.
                Uri newuri = provider.insert(ACCOUNT_URI, values);
                sLogger.debug("Inserted URI: ", newuri);
            }
        } catch (RemoteException ex) {
            sLogger.error(ex);
        } finally {
            provider.release();
        }
    }
    
}
