/*
 * Finishes signup by sending the username, validation code and time, the entered names and
 * password, the chosen locale and device details to the signup endpoint. On success it stores the
 * returned API key and opens the top screen; on failure it shows a message and lets the user
 * submit again. The username, validation code and validation time come from the fragment arguments
 * in onCreate; locale must be assigned by the caller or come back from saved state.
 * UpdateProfileTask reads the form when it is built, sends the request off the main thread, then
 * chooses a toast and where to go next.
 */
package app.signup

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import api.ApiClient
import com.talnenia.android.japaneseexercise.start.MainActivity
import com.talnenia.android.japaneseexercise.top.TopActivity
import app.core.AppPreferences
import app.core.AppUtils
import app.binding.SignupProfilePhaseBinding
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.Date
import jp.co.akademia.missionjapanese.R
import mission.AppLocale
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject
import support.AsyncTaskCoroutine

class SignupProfileFragment : Fragment() {

    // Accessors and Mutators.
    lateinit var locale: AppLocale
    var username: String = ""
        private set
    /**
     * Stays null when the validatedAt argument is missing or is not a Date.
     */
    var validatedAt: Date? = null
        private set
    var validationCode: String = ""
        private set
    private var _binding: SignupProfilePhaseBinding? = null

    // Get Binding Value.
    private val binding get() = this._binding!!

    // Return to Main Page.
    private fun returnToMain() {
        // A null name with POP_BACK_STACK_INCLUSIVE empties the parent manager's whole back stack,
        // which removes every stacked signup phase, not just this one.
        parentFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        Toast.makeText(
            context,
            R.string.toast_message_signup_next_back_to_main,
            Toast.LENGTH_SHORT
        ).show()
    }

    // Stores the API key and opens the top screen.
    private fun navigateToTop(apiKey: String) {
        parentFragmentManager.popBackStack(
            null,
            FragmentManager.POP_BACK_STACK_INCLUSIVE
        )
        // requireActivity throws if the fragment is already detached; the key is saved before
        // TopActivity is started.
        val activity = requireActivity()
        AppPreferences.setApiKey(activity, apiKey)
        activity.startActivity(Intent(activity, TopActivity::class.java))

        Toast.makeText(
            context,
            R.string.toast_message_signup_next_go_to_top,
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun onSubmitClicked(view: View) {
        // Blocks a second submit while a request is running; onPostExecute turns the button back
        // on only when signup fails.
        binding.doneButton.isEnabled = false
        UpdateProfileTask(this).execute()
    }

    /**
     * Keeps the fragment only through a WeakReference, so a slow request does not keep a closed
     * screen alive.
     */
    private class UpdateProfileTask(fragment: SignupProfileFragment)
        : AsyncTaskCoroutine<String, String>() {
        // Constants
        companion object {
            private const val TAG = "ProfPhase::UpdateProf"
        }

        // Content Values.
        private val fragmentRef = WeakReference(fragment)
        /**
         * These fields are set when onSubmitClicked builds the task on the main thread, so the
         * background step never reads the views.
         */
        private val binding = fragment.binding
        private val nickname = binding.nickNameEditText.text.toString()
        private val password = binding.passwordEditText.text.toString()
        private val passwordConfirmation = binding.passwordConfirmEditText.text.toString()
        private val firstName = binding.firstNameEditText.text.toString()
        private val lastName = binding.lastNameEditText.text.toString()

        // State Values.
        private var success: Boolean = false
        private var errorCode: String? = null
        private var errorMessage: String? = null
        private var apiKey: String? = null

        // Fetch Api Server.
        override fun doInBackground(vararg params: String): String {
            var result = ""
            // If the fragment has been collected, no request is sent.
            val fragment = fragmentRef.get() ?: return result
            // A maker "X" and model "Y" give "X Y".
            val deviceName = Build.MANUFACTURER + " " + Build.MODEL
            val osVersion = "Android " + Build.VERSION.RELEASE
            val localeId = AppUtils.currentLocale(fragment.context).toString()
            val formatBody = FormBody.Builder()
                .add("username", fragment.username)
                .add("nickname", nickname)
                .add("password", password)
                .add("password_confirmation", passwordConfirmation)
                .add("firstname", firstName)
                .add("lastname", lastName)
                .add("device_type", "android")
                .add("locale", fragment.locale.code)
                .add("language", fragment.locale.language)
                .add("validation_code", fragment.validationCode)
                .add(
                    "validated_at",
                    AppUtils.formatIsoDate(fragment.validatedAt)
                )
                .add("device_name", deviceName)
                .add("os_version", osVersion)
                .add("locale_id", localeId)
                .build()
            val url = AppUtils.apiV2Url(null, "/users/signup")

            val request = Request.Builder()
                .url(url)
                .post(formatBody)
                .build()

            try {
                // Request Post.
                val response = ApiClient.getInstance().client.newCall(request).execute()
                // A missing body leaves errorCode null, which onPostExecute treats as a connection
                // problem.
                val responseBody = response.body

                // Network Connect Success.
                if (responseBody != null) {
                    val jsonData = responseBody.string()
                    val jsonObject = JSONObject(jsonData)

                    // Determine Result of Account Creation
                    success = jsonObject.getBoolean("success")
                    Log.d(TAG, "Success: " + success)

                    // When success is getting.
                    if (success) {
                        // If "apikey" is missing, the JSONException comes after success is already
                        // true, so onPostExecute sees success with a null key and goes back to the
                        // main page.
                        apiKey = jsonObject.getString("apikey")
                    } else { // When failed to getting.
                        errorCode = jsonObject.getString("message_code")
                        errorMessage = jsonObject.getString("message")

                        Log.d(TAG, "Error --- Message Code: " + errorCode + " with message: " + errorMessage)
                    }
                } else { // Network connected failed.
                    success = false
                    errorCode = null
                    errorMessage = null
                }
            } catch (e: IOException) {
                // Network error.
                Log.e(TAG, "IOException = " + e.localizedMessage)
                e.printStackTrace()
            } catch (e: JSONException) {
                // JSON Error.
                Log.e(TAG, "JSONException = " + e.localizedMessage)
                e.printStackTrace()
            }
            result = "Done"
            return result
        }

        override fun onPostExecute(result: String?) {
            val fragment = fragmentRef.get() ?: return
            if (fragment._binding == null) return
            var msg: String? = null

            // If no errors, success is ture or, There are case of error.
            if (success) msg = fragment.getString(R.string.toast_message_signup_completed)
            else if (errorCode != null) {
                // For "e_signup_1" the server's own text is shown, "e_signup_2" maps to the email
                // message, and any other code to the unknown-error message.
                if (errorCode == "e_signup_1") msg = errorMessage
                else msg = fragment.getString(
                    if (errorCode == "e_signup_2")
                        R.string.toast_message_signup_email_error
                    else R.string.toast_message_signup_unknown_error
                )
            } else {
                // With no error code, the connection state decides the message: online means the
                // request itself failed, offline means no network.
                val msgCode: Int =
                    if (AppUtils.isNetworkAvailable(fragment.context))
                        R.string.toast_message_signup_network_connection_error
                    else R.string.toast_message_signup_no_network_error
                msg = fragment.getString(msgCode)
            }
            Toast.makeText(
                fragment.context,
                msg, Toast.LENGTH_LONG
            ).show()

            // Processing from User.
            if (success) {
                if (apiKey == null) fragment.returnToMain()
                else {
                    val activity = fragment.activity
                    // A push token is requested only when the host is MainActivity, before the
                    // back stack is cleared and the top screen is started.
                    if (activity is MainActivity) activity.requestPushToken()
                    fragment.navigateToTop(apiKey!!)
                }
            } else fragment.binding.doneButton.isEnabled = true
        }
    }

    private fun onBackClicked(view: View) {
        // Pops one entry, going back to the previous signup phase.
        parentFragmentManager.popBackStack()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Button events.
        binding.doneButton.setOnClickListener {
            this.onSubmitClicked(it)
        }
        binding.backButton.setOnClickListener {
            this.onBackClicked(it)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated fragment gets back the locale that onSaveInstanceState kept.
        savedInstanceState?.getSerializable("locale")?.let { locale = it as AppLocale }
        arguments?.let {
            // Missing arguments fall back to an empty string.
            username = it.getString("username", "")
            validationCode = it.getString("validationCode", "")
            val date = it.getSerializable("validatedAt")
            validatedAt = if (date is Date) date else null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putSerializable("locale", locale)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        _binding = SignupProfilePhaseBinding.inflate(
            inflater, container, false
        )

        return _binding?.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view binding so the fragment holds no views after they are destroyed.
        _binding = null
    }
}
