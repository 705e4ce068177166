package nl.brivotix.funeralproducts.services;

import android.content.Context;

/**
 * Base class for services.
 * Provides context for child classes.
 */
public class ServiceBase {

    Context mContext;

    public ServiceBase(Context context){
        mContext = context;
    }
}
