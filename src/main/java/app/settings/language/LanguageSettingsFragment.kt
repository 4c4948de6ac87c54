/*
 * Lets the user choose a locale from a server-supplied list and a language from every language the
 * device knows, then saves the pair to the user's profile. On resume, LoadLanguagesTask fetches
 * the locale codes in the background and fills the locale spinner, then preselects the user's
 * current values from the "user_language" argument. loadLocales fills the language spinner
 * locally, right after that task starts. The spinner listeners keep selectedLocale and
 * selectedLanguage current, and submit runs UpdateProfileTask, which on success stores the pair in
 * preferences and pops the back stack.
 */
package app.settings.language

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import api.ApiClient
import app.binding.SignupLanguagePhaseBinding
import app.core.AppPreferences
import app.core.AppUtils
import app.settings.ProfileData
import support.AsyncTaskCoroutine
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import jp.co.akademia.missionjapanese.R
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import java.util.TreeMap
import org.json.JSONException
import org.json.JSONObject

class LanguageSettingsFragment : Fragment() {

    /**
     * Read from the "user_language" argument in onCreateView; LoadLanguagesTask dereferences it
     * with !!, so opening this fragment without that argument throws once the locales arrive.
     */
    var userLanguage: ProfileData? = null
        private set

    /**
     * Non-null only between onCreateView and onDestroyView; code reached from a background task
     * must check it before use.
     */
    private var binding: SignupLanguagePhaseBinding? = null

    private var localeAdapter: LocaleAdapter? = null
    private var languageAdapter: LocaleAdapter? = null

    /**
     * Set only by the spinner listeners; while null, submitLanguage sends "en" in its place.
     */
    private var selectedLocale: Locale? = null
    private var selectedLanguage: Locale? = null

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Removes every item other menus added, so this screen shows an empty options menu.
        menu.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        binding = SignupLanguagePhaseBinding.inflate(inflater, container, false)
        arguments?.let {
            userLanguage = it.getParcelable("user_language")
        }
        setHasOptionsMenu(true)
        return binding?.root
    }

    /**
     * Select the user's language in the Spinners.
     *
     * @param userLanguage The user language. (NotNull)
     */
    private fun selectUserLanguage(userLanguage: ProfileData) {
        // The `?: 0` fallback covers only a missing adapter, not a locale that is absent from the
        // list.
        val posLocale = localeAdapter?.getPosition(Locale(userLanguage.locale)) ?: 0
        val posLang = languageAdapter?.getPosition(Locale(userLanguage.language)) ?: 0
        // Both positions are computed first; selection is skipped if the view was destroyed while
        // the task ran.
        val binding = binding ?: return
        binding.localeListSpinner.setSelection(posLocale, true)
        binding.langListSpinner.setSelection(posLang, true)
    }

    /**
     * Method to be executed on onClick event to the submit button.
     *
     * @param view The view.
     */
    @Suppress("UNUSED_PARAMETER")
    private fun onSubmitClick(view: View) {
        submitLanguage()
    }

    /**
     * Send request to save the user language.
     */
    private fun submitLanguage() {
        UpdateProfileTask(this).apply {
            // Only the language code of each chosen Locale is sent, so any country or variant is
            // dropped.
            setLanguage(selectedLocale?.language ?: "en", selectedLanguage?.language ?: "en")
            execute()
        }
    }

    private fun loadLocales() {
        languageAdapter?.clear()
        // Keys are display names and values are language codes, so iterating values yields codes
        // ordered by display name.
        val localesUnwrapped = TreeMap<String, String>()
        // one entry per language, sorted by display name
        for (currentLanguageUnformatted in Locale.getAvailableLocales()) {
            // A code is kept once: for en_US then en_GB, only the first "en" entry is added. Two
            // codes sharing one display name would overwrite each other's key.
            if (!localesUnwrapped.containsValue(currentLanguageUnformatted.language))
                localesUnwrapped[currentLanguageUnformatted.displayLanguage] = currentLanguageUnformatted.language
        }
        val locales = ArrayList<Locale>()
        for (l in localesUnwrapped.values) {
            // Rebuilds a language-only Locale so that adapter entries compare equal to
            // Locale(userLanguage.language) in selectUserLanguage.
            locales.add(Locale(l))
        }
        languageAdapter?.addAll(locales)
    }

    override fun onStart() {
        super.onStart()
        (activity as AppCompatActivity?)?.let {
            // The !! throws if the hosting activity has no support action bar.
            it.supportActionBar!!.setTitle(R.string.title_language_setting)
        }
    }

    override fun onResume() {
        super.onResume()
        // Runs asynchronously; its result fills the locale spinner later, while loadLocales below
        // fills the language spinner at once.
        LoadLanguagesTask(this).execute()
        loadLocales()
    }

    /**
     * View created.
     *
     * @param view               The view.
     * @param savedInstanceState The saved instance when recreate this fragment.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        localeAdapter = LocaleAdapter(requireActivity(), ArrayList())
        // The binding is non-null here because onCreateView has just set it.
        val localeSpinner = binding!!.localeListSpinner
        localeSpinner.adapter = localeAdapter
        localeSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    // Reads the spinner's current item, so the adapter must hold Locale objects or
                    // this cast throws.
                    selectedLocale = localeSpinner.selectedItem as Locale
                }
            }

        languageAdapter = LocaleAdapter(requireActivity(), ArrayList())
        val langSpinner = binding!!.langListSpinner
        langSpinner.adapter = languageAdapter
        langSpinner.onItemSelectedListener =
            object : AdapterView.OnItemSelectedListener {
                override fun onNothingSelected(parent: AdapterView<*>?) {}

                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    selectedLanguage = langSpinner.selectedItem as Locale
                }
            }

        binding!!.nextButton.setText(R.string.action_submit)
        binding!!.nextButton.setOnClickListener(::onSubmitClick)
        binding!!.backButton.visibility = View.GONE
    }

    override fun onDestroyView() {
        super.onDestroyView()
        binding = null
    }

    override fun onPause() {
        super.onPause()
        (activity as AppCompatActivity?)?.let {
            // Restores the settings title when this screen stops being in front.
            it.supportActionBar!!.setTitle(R.string.title_settings)
        }
    }

    /// Asynctask

    private class LoadLanguagesTask(fragment: LanguageSettingsFragment) : AsyncTaskCoroutine<String, String>() {

        /**
         * A weak reference lets the fragment be collected while the request runs; each callback
         * returns early if it is gone.
         */
        private val fragmentRef: WeakReference<LanguageSettingsFragment> = WeakReference(fragment)
        /**
         * Filled on the background thread and read in onPostExecute only when the result is
         * "Success", so a list left partly filled by a JSON error is never shown.
         */
        private val locales: MutableList<Locale> = arrayListOf()

        override fun doInBackground(vararg params: String): String {
            val fragment: LanguageSettingsFragment = fragmentRef.get() ?: return ""
            fragment.activity ?: return ""

            // An unparseable URL yields "", which onPostExecute treats like any other non-success
            // result.
            val url: HttpUrl = AppUtils.apiV2Url(null, "/util/available_locales").toHttpUrlOrNull() ?: return ""
            url.newBuilder().build()

            val request = Request.Builder()
                .url(url)
                .header("apikey", AppPreferences.getApiKey(fragment.requireContext()))
                .build()

            return try {
                // Expects a JSON object with a boolean "success" and a "result" array of objects,
                // each with a string "code".
                val response = ApiClient.getInstance().getClient().newCall(request).execute().body!!
                val jsonObject = JSONObject(response.string())
                if (jsonObject.getBoolean("success")) {
                    val languageArray = jsonObject.getJSONArray("result")
                    for (i in 0 until languageArray.length()) {
                        val languageCode = languageArray.getJSONObject(i).getString("code")
                        val newLocale = Locale(languageCode)
                        locales.add(newLocale)
                    }
                    "Success"
                } else {
                    "Failure"
                }
            } catch (e: IOException) {
                Log.e("SignupTerm::GetLangList", "IOException = ${e.localizedMessage}")
                e.printStackTrace()
                "Error"
            } catch (e: JSONException) {
                Log.e("SignupTerm::GetLangList", "JSONException = ${e.localizedMessage}")
                e.printStackTrace()
                "Error"
            }
        }

        override fun onPostExecute(result: String?) {
            val fragment: LanguageSettingsFragment = fragmentRef.get() ?: return
            // "Failure", "Error" and "" all leave the spinner contents unchanged.
            if (result == "Success") {
                fragment.localeAdapter?.clear()
                fragment.localeAdapter?.addAll(locales)

                // Runs after the adapter is refilled, so positions refer to the new list.
                fragment.selectUserLanguage(fragment.userLanguage!!)
            }
        }
    }

    private class UpdateProfileTask(fragment: LanguageSettingsFragment) : AsyncTaskCoroutine<String, String>() {

        private var locale: String? = null
        private var language: String? = null
        private val fragmentRef: WeakReference<LanguageSettingsFragment> = WeakReference(fragment)
        /**
         * Captured at construction while the fragment is attached, so onPostExecute can write
         * preferences without needing the fragment's context.
         */
        private val appContext = fragment.requireContext().applicationContext

        override fun doInBackground(vararg params: String): String {
            val fragment: LanguageSettingsFragment = fragmentRef.get() ?: return ""
            fragment.activity ?: return ""

            // Both values come from setLanguage; if it was not called first, the task returns ""
            // and nothing is sent.
            val locale = locale ?: return ""
            val language = language ?: return ""

            val body: FormBody = FormBody.Builder()
                .add("locale", locale)
                .add("language", language)
                .build()

            // Uses a fixed v1 address, unlike the apiV2Url helper used by LoadLanguagesTask.
            val url: HttpUrl = "https://service.example/api/v1/updateprofile".toHttpUrlOrNull() ?: return ""
            url.newBuilder().build()

            val request = Request.Builder()
                .url(url)
                .post(body)
                .header("apikey", AppPreferences.getApiKey(fragment.requireContext()))
                .build()

            return try {
                // Any non-JSON body or a missing "success" key raises JSONException and yields
                // "Error".
                val response = ApiClient.getInstance().getClient().newCall(request).execute().body!!
                val jsonObject = JSONObject(response.string())
                if (jsonObject.getBoolean("success")) {
                    "Success"
                } else {
                    "Failure"
                }
            } catch (e: IOException) {
                Log.e("SignupTerm::UpdateUser", "IOException = ${e.localizedMessage}")
                e.printStackTrace()
                "Error"
            } catch (e: JSONException) {
                Log.e("SignupTerm::UpdateUser", "JSONException = ${e.localizedMessage}")
                e.printStackTrace()
                "Error"
            }
        }

        override fun onPostExecute(result: String?) {
            val fragment = fragmentRef.get() ?: return
            if (result == "Success") {

                // Non-null here, since doInBackground returns "Success" only after both values
                // passed its null checks.
                val locale = locale!!
                val language = language!!

                val profileData = ProfileData(locale, language)
                // Preferences are written even if the fragment has been detached by now, because
                // appContext does not depend on it.
                AppPreferences.setLocale(appContext, profileData)

                // Pops the back stack only while the fragment is still added, so a task that
                // finishes late does not act on a detached fragment.
                if (fragment.isAdded) fragment.parentFragmentManager.popBackStack()
            }
        }

        /**
         * Must be called before execute(); doInBackground reads these fields.
         */
        fun setLanguage(locale: String, language: String) {
            this.locale = locale
            this.language = language
        }
    }
}
