/*
 * Common type of GetProfileWorkflow and DownloadAvatarWrapper, both of whose execute methods
 * return an HtcAccountProfileV2; it extends the raw Workflow type.
 */
package com.htc.cs.identity.workflow;

import com.htc.lib1.cs.workflow.Workflow;

public interface GetProfileWorkflowWrapper extends Workflow {

}
