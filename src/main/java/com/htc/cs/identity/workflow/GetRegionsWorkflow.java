/*
 * Returns the identity regions from the RegionsHelper obtained for this context, blocking the
 * current thread until they are available. The base URI passed to the helper is read from the
 * current identity configuration on each run. A failure surfaces unchanged as
 * GetRegionsFailedException.
 */
package com.htc.cs.identity.workflow;

import android.content.Context;

import com.htc.cs.identity.dm2.IdentityConfigModel;
import com.htc.lib1.cs.account.GetRegionsFailedException;
import com.htc.lib1.cs.account.IdentityRegion;
import com.htc.lib1.cs.account.RegionsHelper;
import com.htc.lib1.cs.workflow.Workflow;

import java.util.List;

public class GetRegionsWorkflow implements Workflow<List<IdentityRegion>> {
    
    private Context mContext;
    
    public GetRegionsWorkflow(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("'context' is null");
        }
        mContext = context;
    }

    @Override
    public List<IdentityRegion> execute() throws GetRegionsFailedException {
        RegionsHelper helper = RegionsHelper.get(mContext);
        // The configuration is looked up at execute time, not at construction, so a changed base
        // URI is picked up by the next run.
        List<IdentityRegion> regions = helper.blockingGetRegions(IdentityConfigModel.get(mContext).getConfig().baseUri);
        return regions;
    }
}
