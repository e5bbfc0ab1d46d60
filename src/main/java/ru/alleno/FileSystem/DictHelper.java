package ru.alleno.FileSystem;

import android.content.Context;
import android.content.res.Configuration;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the dictionary state in static fields, so an instance must be constructed before any
 * static method is used, and each new instance replaces the state for the whole process.
 */
public class DictHelper {

    /*Available languages*/
    public static final String LANGUAGE_RUS = "Русский";
    public static final String LANGUAGE_UKR = "Украинский";
    public static final String LANGUAGE_KZ = "Казахский";
    public static final String LANGUAGE_UKR_COUNTRY = "Украинский (Украина)";
    public static final String LANGUAGE_KZ_COUNTRY = "Казахский (Казахстан)";

    /*Available language prefixes*/
    private static final String LANGUAGE_RUS_PREF = "ru";
    private static final String LANGUAGE_UKR_PREF = "uk";
    private static final String LANGUAGE_KZ_PREF = "kk";
    public static final String LANGUAGE_ZH_PREF = "zh";

    //base language dir
    private static String _baseLanguageDir;
    //file that stores the selected dictionary
    private static final String DICTIONARY_FILE_NAME = "language.bin";
    //Ukrainian language
    private static final String DICTIONARY_UK = "ukrainian.lng";
    private static final String DICTIONARY_ZH = "china.lng";
    //Main dictionary
    private static final String MAIN_DICTIONARY_RU = "main.lng";
    private static final String MAIN_DICTIONARY_ENG = "maineng.lng";
    //Attribute for dictionary
    private static final String LANGUAGE_TAG = "#LANGUAGE";
    //Pattern to read a file for dictionary.
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("^(\\#\\w*\\d*)?\\ ?\\s?(?>(\\w*\\d*)? *?= *?\\\"(.*)\\\")?(.*)?$",
            Pattern.CASE_INSENSITIVE);
    //current dictionary
    private static Map<String, String> _currentDictionary;
    //true if the current dictionary is a main one
    private static boolean _isMainLang;
    private static Map<String, String> _mainDictionary;

    /**
     * Load the current dictionary.
     */
    public DictHelper(Context pContext) {
        // Must be set first, because every dictionary path and the language.bin path are built
        // from this directory.
        _baseLanguageDir = String.format(Locale.US,"%s/", pContext.getApplicationInfo().dataDir
        );
        String langFile = CurrentDictionary(pContext);//name of dictionary file
        _currentDictionary = DictIntoArray(langFile);
        // Reads the value of the "#LANGUAGE" line, for example "Украинский (Украина)".
        String langName = GetValueByCodeBase(LANGUAGE_TAG, _currentDictionary);//return line
        // A missing file or a file without the tag line names no language.
        if (langName == null)
            langName = "";
        // Kazakh, Ukrainian and Russian dictionaries all fall back to the Russian main dictionary
        // and locale. Any other language falls back to English.
        boolean isUseRu = (langName.contains(LANGUAGE_KZ) ||
                langName.contains(LANGUAGE_KZ_COUNTRY) ||
                langName.contains(LANGUAGE_UKR)||
                langName.contains(LANGUAGE_UKR_COUNTRY) ||
                langName.contains(LANGUAGE_RUS));
        // "maineng.lng" does not contain "main.lng", so both names are checked. A main dictionary
        // has no fallback of its own, and GetStringByResId skips the second lookup for it.
        _isMainLang = (langFile.contains(MAIN_DICTIONARY_RU)) || (langFile.contains(MAIN_DICTIONARY_ENG));
        if(!_isMainLang)
            _mainDictionary = DictIntoArray(isUseRu ? MAIN_DICTIONARY_RU : MAIN_DICTIONARY_ENG);
        ChangeLocale(pContext, isUseRu);//sets app locale.
    }

    /**
     * Load of dictionary from a file to map.
     * @param langFile File of dictionary.
     * @return Map of dictionary.
     */
    private static Map<String, String> DictIntoArray(String langFile){
        // Dictionaries live in "<dataDir>/config/". A missing file yields an empty map, not an
        // error.
        File language = new File(String.format(Locale.US,"%s%s/%s", _baseLanguageDir, "config", langFile));
        Map<String, String> dict = new HashMap<String, String>();
        try{
            //read lines of lang file
            if(language.exists()){
                // Java's "Unicode" charset decodes UTF-16 and follows a byte-order mark if the
                // file has one.
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(language), "Unicode"));
                try {
                    String line;
                    while ((line = in.readLine()) != null)
                    {
                        //read line by line
                        Matcher m = ATTRIBUTE_PATTERN.matcher(line);
                        // Every group in the pattern is optional, so nearly every line matches.
                        // Only lines with a key or a "#" tag are stored. A later line with the
                        // same key overwrites an earlier one.
                        if (m.find()) {
                            //if our line has similar structure as ours ATTRIBUTE_PATTERN
                            if ((m.group(2) != null) && (!m.group(2).equals(""))){
                                // A line like KEY = "text" stores KEY -> text, without the quotes.
                                // A key takes priority over a tag on the same line.
                                dict.put(m.group(2), m.group(3));
                            } else if ((m.group(1) != null) && (!m.group(1).equals(""))) {
                                // A tag line like "#LANGUAGE Русский" stores "#LANGUAGE" -> the
                                // rest of the line.
                                dict.put(m.group(1), m.group(4));
                            }
                        }
                    }
                }
                finally{
                    in.close();
                }
            }

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        catch (IOException e) {
            e.printStackTrace();
        }
        return dict;
    }

    /**
     * Check locale if we have similar to current language, and if it is not - change locale of app.
     * @param pContext Context of application.
     * @param isUseRu True if we use Russian lang.
     */
    private static void ChangeLocale(Context pContext, boolean isUseRu){
        Locale locale = pContext.getResources().getConfiguration().locale;
        // Substring check on the language code. For example, device language "ru" with isUseRu
        // keeps the locale, and "de" is switched to "en".
        if(!locale.getLanguage().contains(isUseRu ? LANGUAGE_RUS_PREF : "en")){
            locale = new Locale(isUseRu ? LANGUAGE_RUS_PREF : "en");
            Configuration config = new Configuration();
            config.locale = locale;
            pContext.getResources().updateConfiguration(config, null);
        }
    }

    /**
     * Get a sequence of characters from dictionary or resource.
     * @param pContext Context of application.
     * @param resourceID ID of a resource.
     */
    public static String GetStringByResId(Context pContext, int resourceID){
        // The dictionary key is the resource entry name, so R.string.foo is looked up as "foo".
        String resourceName = pContext.getResources().getResourceEntryName(resourceID);
        String strLine = GetValueByCodeBase(resourceName, _currentDictionary);
        //If line didn't get out from dictionary - get it from MAIN dictionary or resources
        if(strLine == null){
            if(!_isMainLang)
                strLine = GetValueByCodeBase(resourceName, _mainDictionary);
            //return line from Resource file
            if(strLine == null){
                strLine = pContext.getString(resourceID);
            }
        }
        return strLine;
    }

    /**
     * Get from dictionary a line by way code.
     * @param lineCode Code of a line that need to get out from dictionary.
     * @param lines Map of a dictionary.
     * @return String obtained from dictionary. If there is not any string by way code - return null;
     */
    private static String GetValueByCodeBase(String lineCode, Map<String, String> lines){
        String value = null;
        if(lines != null){
            value = lines.get(lineCode);
        }
        return value;
    }

    /**
     * Get a selected dictionary file.
     * @param ctx Context of application.
     * @return Name of dictionary file.
     */
    public static String CurrentDictionary(Context ctx){
        String langDir = null;
        File language = new File(_baseLanguageDir+DICTIONARY_FILE_NAME);
        // language.bin holds one string written by writeUTF: a two-byte length followed by
        // modified UTF-8. Any read failure is rethrown unchecked.
        if(language.exists()){
        //read selected language
        DataInputStream inputStream = null;
        try {
            try{
                inputStream = new DataInputStream(new FileInputStream(_baseLanguageDir+DICTIONARY_FILE_NAME));
                langDir = inputStream.readUTF();
            }
            catch(IOException e){
                throw new RuntimeException(e);
            }

        } finally {
            if(inputStream != null){
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        }
         //if language file didn't exist.
        else {
            // On first start the recommended dictionary is saved, so later starts read the same
            // choice from language.bin.
            langDir = recommendedLanguage(ctx);
            SetDictionary(langDir);
        }


        return langDir;
    }

    /**
     * Save path to selected dictionary in file.
     * @param langFile Name of the selected dictionary file.
     */
    public static void SetDictionary(String langFile){
        File language = new File(_baseLanguageDir+DICTIONARY_FILE_NAME);
        try {
            if(!language.exists()){
                // Any existing content is truncated by the FileOutputStream below, so the file
                // holds only the latest choice.
                if(!language.createNewFile())
                    throw new IOException("Can't create language file");
            }
            DataOutputStream outputStream = null;
            try {
                try{
                    outputStream = new DataOutputStream(new FileOutputStream(_baseLanguageDir+DICTIONARY_FILE_NAME));
                    // writeUTF throws if the encoded name exceeds 65535 bytes, which surfaces here
                    // as a RuntimeException.
                    outputStream.writeUTF(langFile);
                }
                catch(IOException e){
                    throw new RuntimeException(e);
                }

            } finally {
                if(outputStream != null){
                    outputStream.close();

                }
            }

        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Return name of selected language by dictionary file name.
     * @param dictFile File of dictionary.
     * @return Name of the language that in selected dictionary.
     */
    public static String LanguageOfDictionary(String dictFile){
        // Returns null when the file is missing or has no "#LANGUAGE" line.
        String lang = null;
        File language = new File(_baseLanguageDir + "config/" + dictFile);
        if(language.exists()){
            Map<String, String> dict = DictIntoArray(dictFile);
            lang = GetValueByCodeBase(LANGUAGE_TAG, dict);
        }
        return lang;
    }

    /**
     * Get list of files-dictionaries.
     * @return List of dictionaries in Array.
     */
    public static String[] GetDictionaries(){
        File config = new File(_baseLanguageDir + "config/");
        // Returns bare file names, not paths. The match is case-sensitive. File.list gives null
        // when the config directory does not exist.
        String[] dictFiles = config.list(new ExtensionFilter(".lng"));
        return dictFiles;
    }

    private static class ExtensionFilter implements FilenameFilter {
        private final String extension;
        ExtensionFilter(String ext) {
            extension = ext;
        }
        //condition to choose the desired files
        @Override
        public boolean accept(File dir, String name) {
            return name.endsWith(extension);
        }
    }

    /**
     * Check file on existence.
     * @param fileDict Name of a file or path.
     * @return True if file exists.
     */
    private static boolean isExistFile(String fileDict){
        File dict = new File(String.format(Locale.US,"%s%s/%s", _baseLanguageDir, "config", fileDict));
        return dict.exists();
    }

    /**
     * Get the recommended dictionary for the application interface.
     * @param context Context of application.
     * @return Name of recommended dictionary file.
     */
    private static String recommendedLanguage(Context context){
        // Priority: Ukrainian, then Chinese (each only if its file exists), then the Russian main
        // dictionary for ru/kk/uk. Otherwise English if present, else Russian. A "uk" device
        // without ukrainian.lng therefore gets main.lng.
        String currentLang = context.getResources().getConfiguration().locale.getLanguage();
        String dictionary;
        if(isMayRunDict(currentLang, LANGUAGE_UKR_PREF, DICTIONARY_UK)) dictionary = DICTIONARY_UK;
        else if (isMayRunDict(currentLang, LANGUAGE_ZH_PREF, DICTIONARY_ZH)) dictionary = DICTIONARY_ZH;
        else if(isNecessaryRunRUDict(currentLang)) dictionary = MAIN_DICTIONARY_RU;
        else {
            if(isExistFile(MAIN_DICTIONARY_ENG)) dictionary = MAIN_DICTIONARY_ENG;
            else dictionary = MAIN_DICTIONARY_RU;
        }
        return dictionary;
    }

    /**
     * Check locale to run RUS dictionary.
     * @param locale Prefix of current language.
     * @return True if need to run RUS dictionary.
     */
    private static boolean isNecessaryRunRUDict(String locale){
        // Substring match on the language code, so it covers Russian, Kazakh and Ukrainian.
        return (locale.contains("ru") || locale.contains("kk") || locale.contains("uk"));
    }

    /**
     * Check locale to run some dictionary.
     * @param locale Prefix of current language.
     * @param localePrefix Prefix of language of checked dictionary.
     * @param dictionary Name of dictionary file.
     * @return True if can run dictionary.
     */
    private static boolean isMayRunDict(String locale, String localePrefix, String dictionary){
        return (locale.contains(localePrefix) && isExistFile(dictionary));
    }
}
