/*
 * Background WorkManager job that asks the shared TaxonomiesManager to check whether the brands
 * file changed and retrieve it, reporting success once that call returns so no retry is scheduled.
 */
package com.miretra.services;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.miretra.utils.TaxonomiesManager;

public class BrandsFileUpdateWorker extends Worker {

    public BrandsFileUpdateWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        TaxonomiesManager.getInstance().checkIfBrandsFileHasChangedAndRetrieve();
        return Result.success();
    }
}
