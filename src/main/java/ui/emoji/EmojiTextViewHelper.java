package ui.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.emoji2.text.EmojiCompat;

/**
 * Updates the input filters and transformation method of a TextView so that its text is
 * processed through EmojiCompat.
 */
public final class EmojiTextViewHelper {

    private final TextViewHelperBase mHelper;

    /**
     * Default constructor.
     *
     * @param textView Your TextView instance, cannot be null.
     * @param expectInitializedEmoji when false, the helper does nothing while EmojiCompat is
     *                               not configured.
     */
    public EmojiTextViewHelper(@NonNull TextView textView, boolean expectInitializedEmoji) {
        androidx.core.util.Preconditions.checkNotNull(textView, "textView cannot be null");
        // With false, every call first checks EmojiCompat.isConfigured(), so the helper can be
        // built before EmojiCompat is set up.
        if (!expectInitializedEmoji) {
            mHelper = new SkippingHelper(textView);
        } else {
            mHelper = new HelperInternal19(textView);
        }
    }

    /**
     * Returns the given filters with the emoji input filter added or removed, depending on
     * whether the helper is enabled.
     */
    @NonNull
    public InputFilter[] filterInputs(@NonNull final InputFilter[] filters) {
        return mHelper.filterInputs(filters);
    }

     /**
      * Whether EmojiInputFilters added by this helper are active.
      *
      * @return whether EmojiTransformationMethods added by this helper are active
      */
    public boolean isEnabled() {
        return mHelper.isEnabled();
    }

    /**
     * Re-applies the transformation method to the TextView if {@code resetRequired} is true.
     */
    public void refreshTransformation(boolean resetRequired) {
        mHelper.refreshTransformation(resetRequired);
    }

    /**
     * Enables or disables emoji processing for this TextView. It is enabled by default.
     *
     * @param enabled {@code true} to enable the emoji features
     * @see #isEnabled()
     */
    public void setEnabled(boolean enabled) {
        mHelper.setEnabled(enabled);
    }

    /**
     * Attaches EmojiTransformationMethods to methodInstance if necessary.
     */
    public TransformationMethod wrapTransformationMethod(
            @Nullable TransformationMethod transformationMethod) {
        return mHelper.wrapTransformationMethod(transformationMethod);
    }

    /**
     * Base functions for EmojiTextviewHelper; always overridden.
     */
    static class TextViewHelperBase {

        /**
         * Returns the filters with the emoji input filter added or removed.
         */
        @NonNull
        InputFilter[] filterInputs(@NonNull final InputFilter[] filters) {
            throw null;
        }

         /**
         * Whether this helper is active.
         *
         * @return true if the helper is active, false otherwise
         */
        public boolean isEnabled() {
            throw null;
        }

        /**
         * Re-applies the transformation method if {@code resetRequired} is true.
         */
        void refreshTransformation(boolean resetRequired) {
            throw null;
        }
        /**
         * Enables or disables the helper
         */
        void setEnabled(boolean enabled) {
            throw null;
        }

        /**
         * Attaches EmojiTransformationMethods to methodInstance if necessary.
         */
        TransformationMethod wrapTransformationMethod(
                @Nullable TransformationMethod transformationMethod) {
            throw null;
        }

    }

    /**
     * Delegates to HelperInternal19 only once EmojiCompat is configured.
     */
    private static class SkippingHelper extends TextViewHelperBase {

        private final HelperInternal19 mTextViewHelper;

        SkippingHelper(TextView textView) {
            mTextViewHelper = new HelperInternal19(textView);
        }

        private boolean shouldSkip() {
            return !EmojiCompat.isConfigured();
        }

        @Override
        @NonNull
        InputFilter[] filterInputs(@NonNull InputFilter[] filters) {
            if (shouldSkip()) {
                return filters;
            }
            return mTextViewHelper.filterInputs(filters);
        }

        @Override
        public boolean isEnabled() {
            // This is not guarded, so the flag can be read before EmojiCompat is configured.
            // setEnabled stores it through setEnabledFlag during that time.
            return mTextViewHelper.isEnabled();
        }

        @Override
        void refreshTransformation(boolean resetRequired) {
            if (shouldSkip()) {
                return;
            }
            mTextViewHelper.refreshTransformation(resetRequired);
        }

        @Override
        void setEnabled(boolean enabled) {
            // A flag stored while unconfigured takes effect on the first filterInputs or
            // wrapTransformationMethod call made after EmojiCompat is configured.
            if (shouldSkip()) {
                // only remember the state, nothing is applied yet
                mTextViewHelper.setEnabledFlag(enabled);
            } else {
                mTextViewHelper.setEnabled(enabled);
            }
        }

        @Override
        TransformationMethod wrapTransformationMethod(
                @Nullable TransformationMethod transformationMethod) {
            if (shouldSkip()) {
                return transformationMethod;
            }
            return mTextViewHelper.wrapTransformationMethod(transformationMethod);
        }
    }

    /**
     * HelperInternal 19 will attach the Helper functionality to the TextView.
     *
     * The EmojiTransformationMethod is added only when it is requested with calling
     * {@link #wrapTransformationMethod(TransformationMethod)}.
     *
     * A PasswordTransformationMethod is not wrapped, so that the password stays masked.
    */
    private static class HelperInternal19 extends TextViewHelperBase {

        private final TextView mTextView;
        private final EmojiInputFilter mEmojiInputFilter;
        /**
         * Starts true. filterInputs and wrapTransformationMethod read it to decide whether to add
         * or strip the emoji pieces.
         */
        private boolean mEnabled;

        HelperInternal19(TextView textView) {
            mTextView = textView;
            mEnabled = true;
            // Each helper has one filter instance, and addEmojiInputFilterIfMissing looks for it
            // by identity.
            mEmojiInputFilter = new EmojiInputFilter(textView);
        }

        @NonNull
        InputFilter[] filterInputs(@NonNull final InputFilter[] filters) {
            // When disabled, every EmojiInputFilter is removed, including ones from other helpers,
            // because removal matches by type rather than identity.
            if (!mEnabled) {
                return unwrapExistingFilters(filters);
            }
            return addEmojiInputFilterIfMissing(filters);
        }

        public boolean isEnabled() {
            // may return false while internal EmojiInputFilter is active
            return mEnabled;
        }

        void setEnabled(boolean enabled) {
            mEnabled = enabled;
            // The transformation method is reapplied before the filters. Each is read from the
            // view, passed through this helper and set back, so other entries are kept.
            this.applyTransformationMethod();
            this.applyFilters();
        }

        void setEnabledFlag(boolean enabled) {
            mEnabled = enabled;
        }

        void refreshTransformation(boolean resetRequired) {
            // With false, this does nothing.
            if (resetRequired) {
                this.applyTransformationMethod();
            }
        }

        TransformationMethod wrapTransformationMethod(
                @Nullable TransformationMethod transformationMethod) {
            if (mEnabled) {
                return wrapIfNeeded(transformationMethod);
            } else {
                return unwrapTransformationMethod(transformationMethod);
            }
        }

        private void applyFilters(){
            final InputFilter[] filters = mTextView.getFilters();
            // filterInputs returns the same array when nothing changes, so setFilters may get back
            // the array that getFilters returned.
            final InputFilter[] processedFilters = filterInputs(filters);
            mTextView.setFilters(processedFilters);
        }

        void applyTransformationMethod() {
            final TransformationMethod currentTransformationMethod =
                    mTextView.getTransformationMethod();
            final TransformationMethod processedTransformationMethod =
                    wrapTransformationMethod(currentTransformationMethod);
            mTextView.setTransformationMethod(processedTransformationMethod);
        }

        @Nullable
        private TransformationMethod wrapIfNeeded(
                @Nullable final TransformationMethod method) {
            if (method instanceof EmojiTransformationMethod) {
                return method;
            } else if (method instanceof PasswordTransformationMethod) {
                return method;
            } else {
                // A null method is wrapped too, and EmojiTransformationMethod then processes the
                // raw text.
                return new EmojiTransformationMethod(method);
            }
        }

        @Nullable
        private TransformationMethod unwrapTransformationMethod(
                @Nullable final TransformationMethod methodInstance) {
            if (methodInstance instanceof EmojiTransformationMethod) {
                // Only one layer is removed. wrapIfNeeded never nests wrappers, so one layer is
                // all there is.
                return((EmojiTransformationMethod) methodInstance).getWrapped();
            } else {
                return methodInstance;
            }
        }

         private InputFilter[] addEmojiInputFilterIfMissing(@NonNull final InputFilter[] filters) {
            // This is an identity check, so an EmojiInputFilter from another helper does not count
            // and this helper's own filter is still appended.
            for (int i = 0, length = filters.length; i < length; i++) {
                if (filters[i] == mEmojiInputFilter) {
                    return filters;
                }
            }
            // The emoji filter goes last. Example: 2 filters in gives 3 out, with this helper's
            // filter at index 2.
            final InputFilter[] newArray = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newArray, 0, filters.length);
            newArray[filters.length] = mEmojiInputFilter;
            return newArray;
        }

        private SparseArray<InputFilter> findEmojiInputFilters(InputFilter[] filters) {
            // The keys are array indexes of the matching filters. A capacity of 1 fits the usual
            // single match.
            final SparseArray<InputFilter> sparseArray = new SparseArray<>(1);
            for (int i=0; i<filters.length; i++) {
                if (filters[i] instanceof EmojiInputFilter) {
                    sparseArray.put(i, filters[i]);
                }
            }
            return sparseArray;
        }

          private InputFilter[] unwrapExistingFilters(@NonNull final InputFilter[] filters) {
            // 1. find the locations of all EmojiInputFilters in the input
            final SparseArray<InputFilter> existingEmojiInputFilters =
                    findEmojiInputFilters(filters);

            // 2. if no EmojiInputFilter was found, return
            if (existingEmojiInputFilters.size() == 0) {
                return filters;
            }

            // 3. Otherwise, create an array at the new length
            final int length = filters.length;
            // Example: 4 filters with emoji filters at indexes 1 and 3 give a 2-slot array holding
            // the filters from indexes 0 and 2, in their original order.
            final InputFilter[] dest = new InputFilter[filters.length - existingEmojiInputFilters
                    .size()];
            int current = 0;
            for (int i = 0; i < length; i++) {
                // if the index is associated with an EmojiInputFilter do not put it into the dest
                // array
                if (existingEmojiInputFilters.indexOfKey(i) < 0) {
                    dest[current] = filters[i];
                    current++;
                }
            }
            return dest;
        }
    }
}
