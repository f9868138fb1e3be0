/*
 * Abstract Parcelable record of one configuration change, naming the app, the action and the
 * config affected.
 */
package com.htc.cs.dm.config;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("ParcelCreator")
public abstract class ChangeEvent implements Parcelable {

    public enum Action {
        ADD,
        REMOVE,
        UPDATE;
    }

    public String appID;
    public Action action;
    public String configID;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appID);
        // The action is written as its ordinal, so reordering the Action constants changes what
        // readers decode; a null action throws here.
        dest.writeInt(action.ordinal());
        dest.writeString(configID);
    }
    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("<%s appID=[%s], action=[%s], configID=[%s]>",
                this.getClass().getSimpleName(), appID, action, configID);
    }
}
