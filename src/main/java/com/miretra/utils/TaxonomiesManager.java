/*
 * Loads the category tree, the vertical attribute definitions and their mapping to categories from
 * bundled asset JSON, and builds a list of car brands with their models from a JSON file in app
 * storage. The constructor parses categories, starts the brands refresh, schedules its daily
 * background recheck, and then parses verticals and attaches them to categories, so getInstance()
 * hands out a ready tree. The brands list fills asynchronously: Firebase Storage metadata is
 * compared by MD5 with the stored copy, and a missing or changed copy is downloaded.
 * bringBrandsJsonFromFile then turns the file into the brand and top-brand lists. Getters return
 * list copies, and lookups search the tree depth first.
 */
package com.miretra.utils;

import android.content.res.AssetManager;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.util.CollectionUtils;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageMetadata;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.miretra.BaseApplication;
import com.miretra.models.CarBrand;
import com.miretra.models.Taxonomy;
import com.miretra.models.VerticalAttribute;
import com.miretra.services.BrandsFileUpdateWorker;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Type;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class TaxonomiesManager {
    private final String TAG = "TaxonomiesManager";
    private final String CARS_BRAND_MODEL_FILE = "car_brands_models.json";
    private final int BRANDS_FILE_CHECK_PERIOD_IN_DAYS = 1;

    private final String CATEGORIES_EXTENSION_FILE = "categories_extension.json";
    private final String VERTICALS_FILE = "verticals.json";
    private final String CATEGORIES_FILE = "categories.json";

    /**
     * Created lazily by getInstance; every later call returns the same object.
     */
    private static TaxonomiesManager _instance;
    /**
     * Root of the tree parsed from categories.json; ID lookups search its children, and ID 1
     * returns it directly.
     */
    private Taxonomy rootTaxonomy;
    private List<VerticalAttribute> verticalAttributes;
    /**
     * Brands with their models attached as children; null until the first brands file parse
     * finishes, which may happen in a storage callback after construction.
     */
    private List<CarBrand> carBrands;
    /**
     * Subset of carBrands whose isTopBrand is true, replaced together with carBrands.
     */
    private List<CarBrand> topCarBrands;

    public static TaxonomiesManager getInstance() {
        if (_instance == null) {
            _instance = new TaxonomiesManager();
        }
        return _instance;
    }

    /**
     * Categories must be parsed before verticals are attached to rootTaxonomy's children, and
     * verticalAttributes must be set before setVerticalsToCategoriesIn, because each holder is
     * resolved through findVerticalAttribute over that list. The brands check only starts
     * asynchronous work here, so carBrands may still be null when the constructor returns.
     */
    private TaxonomiesManager() {
        rootTaxonomy = parseCategoriesJSON();
        checkIfBrandsFileHasChangedAndRetrieve();
        initBrandsFilePeriodicCheck();

        verticalAttributes = parseVerticalsJSON();
        setVerticalsToCategoriesIn(rootTaxonomy.getChildren());
    }

    /**
     * Setea el worker para que en ciertos intervalos chequee si el json de marcas y modelos del
     * fra ha cambiado para actualizar el json.
     */
    private void initBrandsFilePeriodicCheck() {
        // The initial delay of one period means the first worker run comes a day after scheduling,
        // not right next to the check the constructor has just made.
        PeriodicWorkRequest periodicWork = new PeriodicWorkRequest.Builder(BrandsFileUpdateWorker.class, BRANDS_FILE_CHECK_PERIOD_IN_DAYS, TimeUnit.DAYS)
                .setInitialDelay(BRANDS_FILE_CHECK_PERIOD_IN_DAYS, TimeUnit.DAYS)
                .build();
        // With KEEP, an already enqueued work of this unique name stays as it is and this request
        // is dropped, so creating the manager does not restart the daily schedule.
        WorkManager.getInstance(BaseApplication.getContext())
                .enqueueUniquePeriodicWork(BrandsFileUpdateWorker.class.getSimpleName(),
                        ExistingPeriodicWorkPolicy.KEEP,
                        periodicWork);
    }

    /**
     * When offline with no brands loaded, the stored file is parsed right away. When offline with
     * brands already loaded, the condition is false and the remote fetch is still attempted.
     * Results arrive in listeners, so the method returns before carBrands changes.
     */
    public void checkIfBrandsFileHasChangedAndRetrieve() {
        if (!InternetConnectionManager.INSTANCE.isThereConnection() && CollectionUtils.isEmpty(carBrands)) {
            try {
                bringBrandsJsonFromFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return;
        }

        FirebaseStorage.getInstance()
                .getReference("app/" + CARS_BRAND_MODEL_FILE)
                .getMetadata()
                .addOnSuccessListener(new OnSuccessListener<StorageMetadata>() {
                    @Override
                    public void onSuccess(StorageMetadata storageMetadata) {
                        // The file is downloaded when the local copy is missing or its hash
                        // differs. Otherwise it is parsed only if nothing is in memory, so a
                        // repeat check with an unchanged file keeps the current lists.
                        String remoteFileMD5Hash = storageMetadata.getMd5Hash();
                        if (shouldDownloadBrandsFile(remoteFileMD5Hash)) {
                            Log.d(TAG, "brands donwload");
                            downloadBrandsFile();
                        } else {
                            Log.d(TAG, "brands from file");
                            try {
                                if (CollectionUtils.isEmpty(carBrands)) {
                                    bringBrandsJsonFromFile();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // If the metadata request fails, the stored file is the fallback, again only while
                // no brands are loaded; if that file is absent, openFileInput throws and the
                // exception is printed.
                Log.d(TAG, "brands fromFile (onFailure)");
                try {
                    if (CollectionUtils.isEmpty(carBrands)) {
                        bringBrandsJsonFromFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private boolean shouldDownloadBrandsFile(String remoteFileMD5Hash) {
        boolean fileExists = BaseApplication.getContext().getFileStreamPath(CARS_BRAND_MODEL_FILE).exists();
        if (!fileExists) {
            return true;
        }

        Log.d(TAG, "brands remote file hash: " + remoteFileMD5Hash);
        String localFileMD5Hash = getMD5HashForFile(CARS_BRAND_MODEL_FILE);
        Log.d(TAG, "brands local file hash: " + localFileMD5Hash);

        // Trimming is needed because Base64.DEFAULT ends the local encoding with a line break. A
        // failed local read gives "", which differs from any non-empty remote hash, so it leads to
        // a download.
        return remoteFileMD5Hash.trim().compareTo(localFileMD5Hash.trim()) == 0 ? false : true;
    }

    /**
     * Streams the file through an MD5 digest in 1024-byte chunks and encodes the 16-byte result as
     * Base64 text for string comparison with the remote hash. Any failure is printed and yields
     * the empty string.
     */
    private String getMD5HashForFile(String carsFile) {
        String localFileMD5Hash = "";
        try {
            InputStream inputStream = BaseApplication.getContext().openFileInput(carsFile);
            byte[] buffer = new byte[1024];
            MessageDigest digest = MessageDigest.getInstance("MD5");
            int read = 0;

            // read is -1 only at end of stream; zero-byte reads are skipped by the read > 0 check.
            while (read != -1) {
                read = inputStream.read(buffer);
                if (read > 0)
                    digest.update(buffer, 0, read);
            }
            inputStream.close();

            byte[] md5sum = digest.digest();
            localFileMD5Hash = Base64.encodeToString(md5sum, Base64.DEFAULT);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return localFileMD5Hash;
    }

    private void downloadBrandsFile() {
        // Writes into getFilesDir(), the directory openFileInput reads from, so the download
        // replaces the copy used by fileToString and the hash check. Only success is handled;
        // after a failed download carBrands keeps its previous value.
        FirebaseStorage.getInstance()
                .getReference("app/" + CARS_BRAND_MODEL_FILE)
                .getFile(new File(BaseApplication.getContext().getFilesDir(), CARS_BRAND_MODEL_FILE))
                .addOnSuccessListener(new OnSuccessListener<FileDownloadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(FileDownloadTask.TaskSnapshot taskSnapshot) {
                        try {
                            bringBrandsJsonFromFile();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Parses the stored JSON array into CarBrand objects that mix brands and models, then splits
     * them; a read IOException goes to the caller.
     */
    private void bringBrandsJsonFromFile() throws IOException {
        String originalCars = fileToString(CARS_BRAND_MODEL_FILE);

        // Convertir json a clase CarBrand
        Type carBrandType = new TypeToken<List<CarBrand>>() {
        }.getType();
        List<CarBrand> allBrands = new Gson().fromJson(originalCars, carBrandType);

        // Separar en 2 listas (brands y models)
        buildCarBrandsLists(allBrands);
    }

    /**
     * readLine strips line breaks and the lines are joined without them; the JSON still parses,
     * since outside strings a raw line break is only whitespace.
     */
    private String fileToString(String path) throws IOException {
        InputStream inputStream = BaseApplication.getContext().openFileInput(path);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader br = new BufferedReader(inputStreamReader);
        StringBuilder text = new StringBuilder();

        String line;
        try {
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } finally {
            br.close();
        }

        return text.toString();
    }

    /**
     * Pass one moves every entry with isBrand() out of allBrands, which mutates the caller's list.
     * Pass two gives each brand the remaining entries whose parent ID equals its ID, removing them
     * as it goes, so a model lands under one brand only. Example: brands A and B, m1 with parent
     * A, m2 with parent X gives A [m1] and B [], and m2 is dropped. Cost grows with brands times
     * models.
     */
    private void buildCarBrandsLists(List<CarBrand> allBrands) {
        List<CarBrand> filledBrands = new ArrayList<>();
        List<CarBrand> topBrands = new ArrayList<>();

        ListIterator<CarBrand> iterator = allBrands.listIterator();
        List<CarBrand> brands = new ArrayList<>();

        while (iterator.hasNext()) {
            CarBrand next = iterator.next();
            if (next.isBrand()) {
                brands.add(next);
                iterator.remove();
            }
        }

        for (CarBrand brand : brands) {
            // This local carBrands shadows the field; the field is set only at the end.
            List<CarBrand> carBrands = new ArrayList<>();
            iterator = allBrands.listIterator();
            while (iterator.hasNext()) {
                CarBrand next = iterator.next();
                if (brand.getId().equals(next.getParentBrandID())) {
                    carBrands.add(next);
                    iterator.remove();
                }
            }
            brand.setChildren(carBrands);
            filledBrands.add(brand);

            if (brand.isTopBrand()) {
                topBrands.add(brand);
            }
        }

        // Both fields are assigned after both lists are complete, so until then they keep the
        // previous lists.
        carBrands = filledBrands;
        topCarBrands = topBrands;
    }

    /**
     * Returns a new list that callers may change without touching the manager's list; the
     * attribute objects are shared.
     */
    public List<VerticalAttribute> getVerticalAttributes() {
        return new ArrayList<>(verticalAttributes);
    }

    /**
     * Busca en categories_extension.json las verticales que le corresponden a cada una de las
     * categorías en la lista que fue pasada por parámetros, y las verticales son seteada en
     * las categorías correspondientes, si es que la categoría tiene.
     */
    public void setVerticalsToCategoriesIn(List<Taxonomy> taxonomyList) {
        // Each extension entry carries a cat-id and a fields list. A cat-id not found in
        // taxonomyList is skipped.
        List<Map<String, Object>> verticalExtensionList = parseCategoriesExtensionJSON();

        // Se recorre cada categoría en el json
        for (Map<String, Object> verticalExtension : verticalExtensionList) {
            // Gson reads untyped JSON numbers as Double, hence the cast before intValue; 12
            // arrives as 12.0.
            int catId = ((Double) verticalExtension.get("cat-id")).intValue();

            // Se buscan las verticales que le correspondan a la categoría
            List<Map> attributesInCategory = (List<Map>) verticalExtension.get("fields");
            List<VerticalAttribute.Holder> holders = new ArrayList<>();
            for (Map category : attributesInCategory) {
                // An id absent from verticals.json gives the holder a null attribute. mandatory is
                // true only when the key exists and holds JSON true; a missing key or false gives
                // false.
                holders.add(new VerticalAttribute.Holder(
                        findVerticalAttribute((String)category.get("id")),
                        (String)category.get("index"),
                        category.containsKey("mandatory") && category.get("mandatory").equals(true)));
            }

            // Se setean las verticales a la categoría correspondiente
            Taxonomy taxonomy = findTaxonomy(catId, taxonomyList);
            if (taxonomy != null) {
                taxonomy.setVerticalAttributtes(holders);
            }
        }
    }

    /**
     * Devuelve lista de categorías que contienen las verticales para mapearlas en las
     * categorías correspondientes.
     */
    private List<Map<String, Object>> parseCategoriesExtensionJSON() {
        // Reads the vertical-ext array of the asset into a list of string-keyed maps; returns null
        // if the asset cannot be opened.
        String jsonString = null;
        try {
            jsonString = readLocalJSONResource(CATEGORIES_EXTENSION_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Gson gson = new Gson();
        JsonObject jsonObject = gson.fromJson(jsonString, JsonObject.class);
        JsonArray vertical_ext = jsonObject.getAsJsonArray("vertical-ext");

        Type listOfMapObjects = new TypeToken<List<Map<String, Object>>>() {
        }.getType();
        List<Map<String, Object>> vertical_ext_list = new Gson().fromJson(vertical_ext, listOfMapObjects);

        return vertical_ext_list;
    }

    /**
     * Parsea el json y crea una lista con objetos VerticalAttribute a partir de los datos en
     * el json.
     */
    private List<VerticalAttribute> parseVerticalsJSON() {
        // Reads the verticals array of the asset into VerticalAttribute objects; returns null if
        // the asset cannot be opened.
        String jsonString;
        try {
            jsonString = readLocalJSONResource(VERTICALS_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        JsonObject jsonObject = new Gson().fromJson(jsonString, JsonObject.class);
        JsonArray verticals = jsonObject.getAsJsonArray("verticals");

        Type listOfAttributes = new TypeToken<List<VerticalAttribute>>() {
        }.getType();
        List<VerticalAttribute> verticalsList = new Gson().fromJson(verticals, listOfAttributes);

        return verticalsList;
    }

    /**
     * Deserializes the whole asset into one root Taxonomy whose children form the tree; returns
     * null if the asset cannot be opened.
     */
    private Taxonomy parseCategoriesJSON() {
        String strJson;
        try {
            strJson = readLocalJSONResource(CATEGORIES_FILE);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        Type taxonomyType = new TypeToken<Taxonomy>() {
        }.getType();
        Taxonomy rootTaxonomy = new Gson().fromJson(strJson, taxonomyType);

        return rootTaxonomy;
    }

    /**
     * A failure to open throws IOException, but an error while reading is printed and the text
     * read so far is returned, possibly empty. Input is decoded as UTF-8 in 1024-char chunks, and
     * the stream is closed in finally.
     */
    private String readLocalJSONResource(String file) throws IOException {
        AssetManager assetManager = BaseApplication.getContext().getAssets();
        InputStream inputStream = assetManager.open(file);
        Writer writer = new StringWriter();

        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            inputStream.close();
        }

        return writer.toString();
    }

    public List<Taxonomy> getTaxonomies() {
        // Copies only the top-level list; the Taxonomy objects and their subtrees are shared.
        return new ArrayList<>(rootTaxonomy.getChildren());
    }

    @Nullable
    private VerticalAttribute findVerticalAttribute(String id) {
        // Linear search by ID; the first match wins and null means none.
        for (VerticalAttribute attribute : verticalAttributes) {
            if (attribute.getId().equals(id)) {
                return attribute;
            }
        }

        return null;
    }

    @Nullable
    public Taxonomy findTaxonomy(int taxonomyID) {
        // ID 1 returns the root directly. Any other ID is searched below the root, so the root's
        // own ID is never compared.
        if (taxonomyID == 1) {
            return rootTaxonomy;
        }

        return findTaxonomy(taxonomyID, rootTaxonomy.getChildren());
    }

    /**
     * Searches depth first in preorder: each node is compared before its children, and the first
     * match in that order is returned. A null entry is logged and ends the search of that list
     * with null; in a nested call, the parent then goes on with its next sibling.
     */
    public Taxonomy findTaxonomy(int taxonomyID, List<Taxonomy> children) {
        for (Taxonomy taxonomy : children) {
            if (taxonomy == null) {
                Crashlytics.log("Taxonomía nula para ID " + taxonomyID);
                return null;
            }

            if (taxonomy.getID() == taxonomyID) {
                return taxonomy;
            }

            if (taxonomy.hasChildren()) {
                Taxonomy found = findTaxonomy(taxonomyID, taxonomy.getChildren());
                if (found != null) {
                    return found;
                }
            }
        }

        return null;
    }

    @Nullable
    public Taxonomy copyTaxonomy(int id) {
        Taxonomy clone;
        try {
            // Returns whatever Taxonomy.clone produces for the found node, or null when the ID is
            // unknown or cloning is refused.
            Taxonomy found = findTaxonomy(id);
            clone = found != null ? (Taxonomy) found.clone() : null;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = null;
        }
        return clone;
    }

    public Taxonomy getRootTaxonomy() {
        return rootTaxonomy;
    }

    @Nullable
    public List<CarBrand> getCarBrands() {
        // Null until the first brands parse finishes; after that, a new list over the same brand
        // objects.
        if (carBrands != null) {
            return new ArrayList<>(carBrands);
        }
        return null;
    }

    @Nullable
    public List<CarBrand> getTopCarBrands() {
        if (topCarBrands != null) {
            return new ArrayList<>(topCarBrands);
        }
        return null;
    }
}
