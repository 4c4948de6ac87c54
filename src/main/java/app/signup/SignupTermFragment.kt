/*
 * Shows the first signup step, where the user picks a locale from a list the server sends and a
 * display language from the device's locales, then pushes SignupTermFragment2 with the resulting
 * AppLocale. Adapters are made in onViewCreated; onStart then fills the display-language spinner
 * at once and starts FetchLocalesTask. The task fills localeCodes and localeNames in the
 * background and, on success, reloads the locale spinner and preselects entries to match the
 * device. The next step looks up the server code and the language code from the two selected
 * names.
 */
package app.signup

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment
import api.ApiClient
import app.core.AppPreferences
import app.core.AppUtils
import app.binding.SignupLanguagePhaseBinding
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Locale
import jp.co.akademia.missionjapanese.R
import mission.AppLocale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import support.AsyncTaskCoroutine

class SignupTermFragment : Fragment() {

    /**
     * Holds the server's display names; its entries are the keys of localeCodes.
     */
    private var languageAdapter: ArrayAdapter<String>? = null
    private var displayLanguageAdapter: ArrayAdapter<String>? = null
    /**
     * Maps a display name to its server code; localeNames is the reverse map from code to display
     * name.
     */
    private val localeCodes = HashMap<String, String>()
    private val localeNames = HashMap<String, String>()
    private var _binding: SignupLanguagePhaseBinding? = null

    private val binding get() = this._binding!!

    // OnClick listener to next button.
    private fun onLanguageCardClicked(view: View) {
        submitSignupTerm()
    }

    private fun onBackClicked(view: View) {
        parentFragmentManager.popBackStack()
    }

    // Selects the current locale, falling back to English, and the current display language.
    private fun selectCurrentLocale() {
        val cLoc = AppUtils.currentLocale(requireContext())
        val cLang = cLoc.language
        val cLangDisplay = cLoc.displayLanguage
        // With no server entry for the device language, localeNames gives null, the position is
        // -1, and the English entry is used instead; a device set to "fr" with no "fr" entry
        // selects the entry that localeNames["en"] names.
        var index = languageAdapter!!.getPosition(localeNames[cLang])
        if(index == -1) index = languageAdapter!!.getPosition(localeNames["en"])
        // Compares the device's display language, such as "English", with the names loadLocales
        // built from the same Locale.getDisplayLanguage.
        val index2 = displayLanguageAdapter!!.getPosition(cLangDisplay)

        binding.localeListSpinner.setSelection(index, true)
        binding.langListSpinner.setSelection(index2, true)
    }

    private fun submitSignupTerm() {
        val phase = SignupTermFragment2()
        // Nothing happens while no locale is selected, such as before the fetch finishes.
        val language = binding.localeListSpinner.selectedItem as String? ?: return
        val code = localeCodes[language]!!
        // Takes the language of the first available locale whose display language equals the
        // selected name, so "French" yields "fr".
        val languageCode = Locale.getAvailableLocales()
            .first { it.displayLanguage == binding.langListSpinner.selectedItem }.language
        val locale = AppLocale(language, code, languageCode)
        phase.locale = locale

        // add rather than replace keeps this fragment below the next phase, so popping the back
        // stack returns here.
        parentFragmentManager.beginTransaction()
            .setCustomAnimations(
                R.animator.enter,
                R.animator.exit,
                R.animator.pop_enter,
                R.animator.pop_exit
            )
            .add(R.id.main, phase, "SIGNUP_TERM_PHASE")
            .addToBackStack("SIGNUP_TERM_PHASE")
            .commit()

        binding.nextButton.isEnabled = true
    }

    private fun loadLocales() {
        var locales = Locale.getAvailableLocales()
        val displayLanguages = ArrayList<String>()

        // Several locales share a display language, such as the regional variants of English; the
        // contains check keeps one copy of each name.
        for (l in locales) {
            val displayLanguage = l.getDisplayLanguage()
            if (!displayLanguages.contains(displayLanguage))
                displayLanguages.add(displayLanguage)
        }

        displayLanguages.sort()

        // Before onViewCreated there is no adapter, and the sorted names are dropped.
        if (displayLanguageAdapter != null) {
            displayLanguageAdapter!!.clear()
            displayLanguageAdapter!!.addAll(displayLanguages)
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so both lists are rebuilt each time the fragment becomes visible;
        // loadLocales finishes first because it runs on the main thread.
        FetchLocalesTask(this).execute()
        loadLocales()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both adapters start empty and are filled only from onStart.
        languageAdapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_item
        ).apply {
            setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
            )
        }

        binding.localeListSpinner.apply {
            adapter = languageAdapter
            onItemSelectedListener = LanguageSpinnerListener()
        }

        displayLanguageAdapter = ArrayAdapter<String>(
            requireContext(),
            android.R.layout.simple_spinner_item
        ).apply {
            setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item
            )
        }

        binding.langListSpinner.apply {
            adapter = displayLanguageAdapter
            onItemSelectedListener = DisplayLanguageSpinnerListener()
        }

        binding.nextButton.setOnClickListener {
            this.onLanguageCardClicked(it)
        }

        binding.backButton.setOnClickListener {
            this.onBackClicked(it)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = SignupLanguagePhaseBinding.inflate(
            inflater,
            container,
            false
        )

        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    private class LanguageSpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private class DisplayLanguageSpinnerListener : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(
            parent: AdapterView<*>?,
            view: View?,
            position: Int,
            id: Long
        ) {
        }

        override fun onNothingSelected(parent: AdapterView<*>?) {
        }
    }

    private class FetchLocalesTask(fragment: SignupTermFragment) : AsyncTaskCoroutine<String, String>() {
        private val fragmentRef = WeakReference(fragment)

        override fun doInBackground(vararg params: String): String {
            var result = ""
            val fragment = fragmentRef.get() ?: return result
            // Without an activity the task returns an empty result, so onPostExecute changes
            // nothing.
            if (fragment.activity == null) return result

            // toHttpUrlOrNull returns null for a malformed address, which gives the result "Null"
            // and sends no request.
            val url = AppUtils.apiV2Url(null, "/util/available_locales").toHttpUrlOrNull()
            if (url == null) result = "Null"
            else {
                val urlBuilder = url.newBuilder()
                urlBuilder.build()
                // The stored API key goes in the "apikey" header.
                val apiKey = AppPreferences.getApiKey(fragment.requireContext())
                val request = Request.Builder()
                    .url(url)
                    .header("apikey", apiKey)
                    .build()

                try {
                    val response = ApiClient.getInstance().client.newCall(request).execute()
                    val jsonData = response.body!!.string()
                    val jsonObject = JSONObject(jsonData)

                    if (jsonObject.getBoolean("success")) {
                        result = "Success"
                        val jsonArray = jsonObject.getJSONArray("result")

                        for (i in 0 until jsonArray.length()) {
                            val el = jsonArray.getJSONObject(i)
                            val code = el.getString("code")
                            val display = el.getString("display")

                            // Written from the background thread; if two entries share a display
                            // name, the later code replaces the earlier one in localeCodes.
                            fragment.localeCodes[display] = code
                            fragment.localeNames[code] = display
                        }
                    } else {
                        result = "Failure"
                    }
                } catch (e: IOException) {
                    result = "Error"
                    Log.e(TAG, "IOException = " + e.getLocalizedMessage())
                    e.printStackTrace()
                } catch (e: JSONException) {
                    result = "Error"
                    Log.e(TAG, "JSONException = " + e.getLocalizedMessage())
                    e.printStackTrace()
                }
            }
            return result
        }

        override fun onPostExecute(result: String?) {
            val fragment = fragmentRef.get() ?: return
            if (fragment._binding == null) return
            // Only "Success" reloads the spinner; "Failure", "Error" and "Null" leave it as it
            // was.
            if (result == "Success") {
                fragment.languageAdapter?.clear()
                if (fragment.languageAdapter != null)
                    // Entries follow HashMap key order, not the order the server sent them.
                    fragment.languageAdapter!!.addAll(fragment.localeCodes.keys)
                // loadLocales already ran in onStart, so both spinners have entries before the
                // preselection.
                fragment.selectCurrentLocale()
            }
        }

        companion object {
            private const val TAG = "SignupTerm::GetLangList"
        }
    }
}
