/*
 * Returns the country calling codes from the CountryCallingCodesHelper obtained for this context.
 * The helper call blocks the current thread until the list is available, and its failure surfaces
 * unchanged as GetRegionsFailedException.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;

import com.htc.cs.identity.CountryCallingCode;
import com.htc.cs.identity.CountryCallingCodesHelper;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

public class GetCountryCallingCodesWorkflow implements Workflow<List<CountryCallingCode>> {
    
    private Context mContext;
    
    public GetCountryCallingCodesWorkflow(Context context) {
        // The context is checked here because execute hands it straight to the helper.
        if (context == null) {
            throw new IllegalArgumentException("'context' is null");
        }
        mContext = context;
    }

    @Override
    public List<CountryCallingCode> execute() throws GetRegionsFailedException {
        CountryCallingCodesHelper helper = CountryCallingCodesHelper.get(mContext);
        List<CountryCallingCode> countryCallingCode = helper.blockingGetCallingCodes();
        return countryCallingCode;
    }
}
