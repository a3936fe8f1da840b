/*
 * Stores each kind of cached data as a JSON file in the app's private files directory, one file
 * per data kind and program key. Writes serialize with a shared Gson instance that uses the
 * registered serializers. Reads parse the text into a JsonObject and hand it to GsonModelParser,
 * falling back to a bundled asset of the same name when no file has been written. Loaded tariff,
 * crew and config objects are marked CACHE_UNCHECKED, while ServerData comes back unmarked.
 */
package ru.zenrenix.taxophone.provider.cache.cachestore;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.validation.StatusHolder;
import ru.zenrenix.taxophone.provider.crew.model.CrewTypeGroup;
import ru.zenrenix.taxophone.provider.crew.utils.CrewGroupSerializer;
import ru.zenrenix.taxophone.provider.config.models.ConfigData;
import ru.zenrenix.taxophone.provider.config.helpers.ConfigSerializer;
import ru.zenrenix.taxophone.provider.serverdata.model.ServerData;
import ru.zenrenix.taxophone.provider.serverdata.sync.ServerDataSerializer;
import ru.zenrenix.taxophone.provider.crew2.model.TariffGroup;
import ru.zenrenix.taxophone.provider.crew.serialization.CrewSerializer;
import ru.zenrenix.taxophone.util.parser.GsonModelParser;

public class FileCacheStore extends AbstractCacheStore {

    /**
     * Fields that are final, transient or static are skipped; passing modifiers replaces Gson's
     * default exclusion set, so final fields are excluded as well, and the four registered
     * adapters take over serialization of their types.
     */
    private static Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
            .registerTypeAdapter(ServerData.class, new ServerDataSerializer())
            .registerTypeAdapter(TariffGroup.class, new CrewSerializer())
            .registerTypeAdapter(CrewTypeGroup.class, new CrewGroupSerializer())
            .registerTypeAdapter(ConfigData.class, new ConfigSerializer())
            .create();
    /**
     * Shared parser that turns the JsonObject from readJsonObject into model objects.
     */
    private static GsonModelParser modelParser = new GsonModelParser();

    /**
     * Overwrites any earlier file of that name in full; every exception is printed and swallowed,
     * so callers get no signal when a save fails.
     */
    private static void writeFile(String fileName, String json) {
        try {
            File file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
            FileOutputStream stream = new FileOutputStream(file);
            if (!file.exists()) {
                file.createNewFile();
            }

            stream.write(json.getBytes());
            stream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeTaxiInfo(ServerData info, String programKey) {
        String jsonString = gson.toJson(info);
        writeFile(taxiInfoFileName(programKey), jsonString);
    }

    private static void writeCrewGroups(CrewTypeGroup group, String programKey) {
        String jsonString = gson.toJson(group);
        writeFile(crewGroupsFileName(programKey), jsonString);
    }

    private static void writeOptions(ConfigData options, String programKey) {
        String jsonString = gson.toJson(options);
        writeFile(optionsFileName(programKey), jsonString);
    }

    private static void writeRequirements(TariffGroup group, String programKey) {
        String jsonString = gson.toJson(group);
        writeFile(requirementsFileName(programKey), jsonString);
    }

    /**
     * Only a non-null parse result gets the CACHE_UNCHECKED status; when readJsonObject fails it
     * returns null, and whatever the parser makes of that is passed through unchanged.
     */
    private static TariffGroup loadRequirements(String programKey) {
        JsonObject jsonObject = readJsonObject(requirementsFileName(programKey));
        TariffGroup result = modelParser.parseTariffGroup(jsonObject);
        if (result != null) {
            result.setStatus(StatusHolder.ValidationStatus.CACHE_UNCHECKED);
        }

        return result;
    }

    private static CrewTypeGroup loadCrewGroups(String programKey) {
        JsonObject jsonObject = readJsonObject(crewGroupsFileName(programKey));
        CrewTypeGroup result = modelParser.parseCrewTypeGroup(jsonObject);
        if (result != null) {
            result.setStatus(StatusHolder.ValidationStatus.CACHE_UNCHECKED);
        }

        return result;
    }

    private static ConfigData loadOptions(String programKey) {
        JsonObject jsonObject = readJsonObject(optionsFileName(programKey));
        ConfigData result = modelParser.parseConfigData(jsonObject);
        if (result != null) {
            result.setStatus(StatusHolder.ValidationStatus.CACHE_UNCHECKED);
        }

        return result;
    }

    /**
     * Unlike the other loaders, no validation status is set on the result.
     */
    private static ServerData loadTaxiInfo(String programKey) {
        JsonObject jsonObject = readJsonObject(taxiInfoFileName(programKey));

        return modelParser.parseServerData(jsonObject);
    }

    // Reads the cached file if present, otherwise the bundled asset of the same name.
    private static JsonObject readJsonObject(String fileName) {
        try {
            File file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
            InputStream is;
            // A file written by a save always wins over the asset; once removeAll deletes the
            // file, reads go back to the asset copy if one is bundled.
            if (file.exists()) {
                is = new FileInputStream(file);
            } else {
                is = TaxophoneApplication.getContext().getAssets().open(fileName);
            }

            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            String json = new String(buffer, "UTF-8");

            // Text that parses but is not a JSON object, such as an array, makes getAsJsonObject
            // throw IllegalStateException, which is caught below together with I/O and syntax
            // errors and turned into a null return.
            return new JsonParser().parse(json).getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Example: key "abc" gives "get_requirements-abc.json", and a null key is concatenated as the
     * text "null"; the same name serves both the files-directory copy and the asset lookup.
     */
    private static String requirementsFileName(String programKey) {
        return "get_requirements-" + programKey + ".json";
    }

    private static String crewGroupsFileName(String programKey) {
        return "get_crew_groups-" + programKey + ".json";
    }

    private static String taxiInfoFileName(String programKey) {
        return "get_taxi_info-" + programKey + ".json";
    }

    private static String optionsFileName(String programKey) {
        return "get_options-" + programKey + ".json";
    }

    /**
     * Not part of CacheStore, so it is reachable only through a FileCacheStore reference, and
     * AbstractCacheStore offers no current-program shortcut for it.
     */
    public void saveTaxiInfo(ServerData taxiInfo, String programKey) {
        writeTaxiInfo(taxiInfo, programKey);
    }

    @Override
    public void saveCrewGroups(CrewTypeGroup crewGroups, String programKey) {
        writeCrewGroups(crewGroups, programKey);
    }

    @Override
    public void saveOptions(ConfigData options, String programKey) {
        writeOptions(options, programKey);
    }

    @Override
    public void saveRequirements(TariffGroup requirements, String programKey) {
        writeRequirements(requirements, programKey);
    }

    @Override
    public TariffGroup getRequirements(String programKey) {
        return loadRequirements(programKey);
    }

    @Override
    public CrewTypeGroup getCrewGroups(String programKey) {
        return loadCrewGroups(programKey);
    }

    @Override
    public ConfigData getOptions(String programKey) {
        return loadOptions(programKey);
    }

    @Override
    public ServerData getTaxiInfo(String programKey) {
        return loadTaxiInfo(programKey);
    }

    /**
     * Deletes each of the four files for the key if it exists and ignores the delete result;
     * bundled assets are untouched, so later gets can still return asset data.
     */
    public void removeAll(String programKey) {
        String fileName = requirementsFileName(programKey);
        File file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        fileName = crewGroupsFileName(programKey);
        file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        fileName = taxiInfoFileName(programKey);
        file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
        fileName = optionsFileName(programKey);
        file = new File(TaxophoneApplication.getContext().getFilesDir(), fileName);
        if (file.exists()) {
            file.delete();
        }
    }
}
