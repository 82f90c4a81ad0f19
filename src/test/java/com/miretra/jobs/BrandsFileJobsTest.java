package com.miretra.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.storage.FirebaseStorage;
import com.miretra.AppHost;
import com.miretra.R;
import com.miretra.activities.CarBrandSelectorActivity;
import com.miretra.models.CarBrand;
import com.miretra.services.BrandsFileUpdateWorker;
import com.miretra.utils.TaxonomiesManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The car brands and models file, kept in step with the Storage bucket's copy by its MD5
 * hash, at the first use and then daily through WorkManager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class BrandsFileJobsTest {

    private static final String OBJECT = "app/car_brands_models.json";

    private String previousBucket;
    private File bucketFile;

    /** The bucket is a copy of stubs/storage, so the test may change its file. */
    @Before
    public void setUp() throws Exception {
        previousBucket = System.getProperty(FirebaseStorage.STORAGE_DIR_PROPERTY);
        File bucket = Files.createTempDirectory("bucket").toFile();
        bucketFile = new File(bucket, OBJECT);
        bucketFile.getParentFile().mkdirs();
        Files.copy(new File("stubs/storage", OBJECT).toPath(), bucketFile.toPath());
        System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, bucket.getAbsolutePath());
        SellerSteps.freshProcess();
    }

    @After
    public void tearDown() {
        if (previousBucket == null) {
            System.clearProperty(FirebaseStorage.STORAGE_DIR_PROPERTY);
        } else {
            System.setProperty(FirebaseStorage.STORAGE_DIR_PROPERTY, previousBucket);
        }
    }

    /**
     * The first start downloads the file; when the bucket's copy changes, the daily work fetches
     * it again and the brand picker lists the new brand.
     */
    @Test
    public void dailyWorkFetchesAChangedBrandsFile() throws Exception {
        SellerSteps.startApp();
        assertTrue(AppHost.waitFor(() -> brandNames().contains("Toyota"), 10000));
        assertArrayEquals(Files.readAllBytes(bucketFile.toPath()), Files.readAllBytes(localFile().toPath()));
        assertFalse(brandNames().contains("Seat"));

        String changed = new String(Files.readAllBytes(bucketFile.toPath()), StandardCharsets.UTF_8).replaceFirst("\\[",
                "[\n  {\"BrandsModelsCarID\": 60, \"Name\": \"Seat\", \"NameShort\": \"Seat\", \"Tag\": \"seat\", \"Line\": 0},\n"
                        + "  {\"BrandsModelsCarID\": 61, \"Name\": \"Seat Ibiza\", \"NameShort\": \"Ibiza\", \"Tag\": \"seat-ibiza\", \"Line\": 0, \"ParentBrandID\": 60},");
        Files.write(bucketFile.toPath(), changed.getBytes(StandardCharsets.UTF_8));
        runDailyWork();
        assertTrue(AppHost.waitFor(() -> brandNames().contains("Seat"), 10000));
        assertArrayEquals(Files.readAllBytes(bucketFile.toPath()), Files.readAllBytes(localFile().toPath()));

        Context app = RuntimeEnvironment.getApplication();
        Activity picker = AppHost.launch(CarBrandSelectorActivity.class,
                new Intent(app, CarBrandSelectorActivity.class).putExtra(CarBrandSelectorActivity.BUNDLE_IS_FROM_POST_AD, true));
        SellerSteps.clickListItem((ListView) picker.findViewById(R.id.carbrand_listview), "Seat");
        Activity models = AppHost.follow(picker);
        assertTrue(AppHost.texts(models).contains("Ibiza"));
    }

    /**
     * A local file whose MD5 matches the bucket's is read, not downloaded again; when the bucket
     * can't be read, the daily work keeps the brands already loaded.
     */
    @Test
    public void sameHashIsNotDownloadedAndAMissingBucketFileKeepsTheBrands() throws Exception {
        File local = localFile();
        Files.copy(bucketFile.toPath(), local.toPath());
        long yesterday = System.currentTimeMillis() - 24 * 3600 * 1000L;
        assertTrue(local.setLastModified(yesterday));
        SellerSteps.startApp();
        assertTrue(AppHost.waitFor(() -> brandNames().contains("Toyota"), 10000));
        assertEquals(yesterday / 1000, local.lastModified() / 1000);

        assertTrue(bucketFile.delete());
        runDailyWork();
        assertTrue(AppHost.waitFor(() -> logged("brands fromFile (onFailure)"), 20000));
        assertTrue(brandNames().contains("Toyota"));
        assertEquals(yesterday / 1000, local.lastModified() / 1000);
    }

    private static boolean logged(String message) {
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("TaxonomiesManager")) {
            if (log.msg.equals(message)) {
                return true;
            }
        }
        return false;
    }

    private static File localFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath("car_brands_models.json");
    }

    private static List<String> brandNames() {
        List<String> names = new ArrayList<>();
        List<CarBrand> brands = TaxonomiesManager.getInstance().getCarBrands();
        if (brands != null) {
            for (CarBrand brand : brands) {
                names.add(brand.getName());
            }
        }
        return names;
    }

    /**
     * The day has passed: the system's scheduler runs the unique periodic work the app enqueued,
     * as WorkManager's own test driver does when a delay is met.
     */
    private static void runDailyWork() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(BrandsFileUpdateWorker.class.getSimpleName()).get();
        assertEquals(1, work.size());
        WorkManagerImpl.getInstance(app).startWork(work.get(0).getId().toString());
    }
}
