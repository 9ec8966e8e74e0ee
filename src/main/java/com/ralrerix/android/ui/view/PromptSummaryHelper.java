/*
 * Shows the prompts of a PromptDocument as rows in a sheet and opens a date, calendar or element
 * picker fragment when a row is clicked. A private list controller turns the document's items into
 * visible rows and puts its layout into the sheet's scroll view. Answers travel back from pickers
 * and row views into the prompts through syncElementAnswer, syncValueAnswer and
 * refreshPromptAnswer. Each row's validity is stored in enabledStates, and that list decides
 * whether the apply button is enabled. Pickers are kept per prompt, so clicking a prompt again
 * reuses its fragment; release clears both maps. Static toast helpers and a timer-based
 * DelayedAction are also provided.
 */
package com.ralrerix.android.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.ralrerix.android.MstrApplication;
import com.ralrerix.android.ui.activity.DocumentViewerActivity;
import com.ralrerix.android.ui.controller.AnswerController;
import com.ralrerix.android.ui.controller.DataItemListController;
import com.ralrerix.android.ui.controller.DateAnswerController;
import com.ralrerix.android.ui.controller.ElementAnswerController;
import com.ralrerix.android.ui.controller.ElementRequest;
import com.ralrerix.android.ui.controller.ValueInputController;
import com.ralrerix.android.ui.fragment.DateTimeFragment;
import com.ralrerix.android.ui.fragment.ElementListFragment;
import com.ralrerix.android.ui.fragment.MultiSelectFragment;
import com.ralrerix.android.ui.view.dynamiclist.DynamicListItem;
import com.ralrerix.android.ui.view.dynamiclist.DynamicTextBoxView;
import com.ralrerix.android.ui.view.dynamiclist.GeolocationListItem;
import com.ralrerix.android.ui.view.dynamiclist.SelectableListItem;
import com.ralrerix.android.ui.view.dynamiclist.SimpleGeoView;
import com.ralrerix.android.ui.view.dynamiclist.SwitchListItem;
import com.ralrerix.android.ui.view.dynamiclist.ValueInputListItem;
import com.ralrerix.android.ui.view.transaction.ResultHandler;

import app.res.AppResourceIds;
import app.res.ColorIds;
import app.res.DimensionIds;
import app.res.ResourceIds;
import app.util.DateConverter;
import app.util.LocaleConfig;
import datetime.DateRangePicker;
import display.ViewUtils;
import indicator.LoadingIndicator;
import items.DataItem;
import items.DataItem.DataItemType;
import items.ItemHost;
import model.Element;
import model.PromptModel;
import picker.SelectionSource;
import prompts.BasePrompt;
import prompts.BasePrompt.AnswerState;
import prompts.BasePrompt.PromptCallback;
import prompts.ElementPrompt;
import prompts.PromptDocument;
import prompts.ValuePrompt;
import tasks.TaskExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives row clicks from the section layout and answer changes from the list controller. All
 * setup happens in the constructor. With a null document, listController stays null, and the
 * public methods that check it do nothing.
 */
public class PromptSummaryHelper
        implements SectionLinearLayout.OnChildClickListener,
                   PromptDocument.Listener {
    private PromptDocument document;
    private PromptListController listController;
    private ViewGroup sheet;
    private View applyButton;
    private PromptListener listener;
    /**
     * initialize copies this value into every prompt of the document, not only into those shown as
     * rows.
     */
    private int applyDateValue;
    /**
     * Holds one entry per visible row, and each entry starts true. The apply button is enabled
     * only while every entry is true.
     */
    private List<Boolean> enabledStates;
    private FragmentActivity activity;
    /**
     * Replaced each time a new element picker is built. The result handler below keeps its own
     * picker; the per-prompt instances are kept in elementFragments.
     */
    private ElementListFragment elementFragment = new ElementListFragment();
    /**
     * Maps a prompt to either a MultiSelectFragment or a DateTimeFragment. The cast on reuse
     * relies on a prompt always reaching the same kind of picker.
     */
    private HashMap<BasePrompt, Fragment> dateFragments = new HashMap<>();
    /**
     * Maps each element prompt to the ElementListFragment built for it, so a later click reuses
     * that picker instead of building a new one.
     */
    private HashMap<BasePrompt, Fragment> elementFragments = new HashMap<>();
    /**
     * Holds the last GeolocationListItem handed out by getItemView. Clicks use it to hide the
     * keyboard, and release releases it.
     */
    private GeolocationListItem geoView = null;
    /**
     * Set only on tablets by showFragment. release removes this fragment from the activity.
     */
    private Fragment currentFragment = null;

    private boolean isTablet = false;

    /**
     * Passed to PromptListener.onSubmit as its forceRefresh argument.
     */
    private boolean clearOnSubmit = false;

    /**
     * Written by PromptListController.getItemCount: it holds the only visible item when exactly
     * one row is shown and is null otherwise. When set, initialize opens that item's editor at
     * once and showFragment uses the single-prompt container.
     */
    private DataItem focusItem = null;

    /**
     * Counts the fragments showFragment has pushed onto the back stack. onPromptFragmentPopped
     * decrements it, and isPromptStackEmpty reads it.
     */
    private int promptFragmentCount = 0;

    /**
     * The sheet must contain the prompt scroll view, because initialize adds the list layout into
     * it. The apply button is optional.
     */
    public PromptSummaryHelper(FragmentActivity activity, PromptDocument document, ViewGroup sheet,
                               PromptListener listener, int applyDateValue) {
        this.activity = activity;
        this.document = document;
        this.sheet = sheet;
        this.listener = listener;
        this.applyDateValue = applyDateValue;
        initialize();
    }

    private void initialize() {
        if(document == null) {
            return;
        }
        // Read once here. It later chooses the fragment container and decides whether
        // adjustPanelWidth does anything.
        isTablet = MstrApplication.getInstance().isTablet();

        listController = new PromptListController(activity, (ItemHost) document);
        // getItemCount also recomputes the geolocation indexes and focusItem, so focusItem is
        // already valid when it is checked further down.
        int count = listController.getItemCount();
        // For example, four visible rows give [true, true, true, true], so the apply button starts
        // enabled until a row reports an invalid answer.
        enabledStates = new ArrayList<Boolean>(count);
        for (int i = 0; i < count; i++) {
            enabledStates.add(true);
        }

        applyButton = sheet.findViewById(ResourceIds.promptApplyButton);

        if (applyButton != null) {
            // A click submits through notifyListener, which calls the listener first and then the
            // controller.
            applyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyListener();
                }

            });
        }

        // Registering here routes the controller's answer-state changes to onAnswerChanged, which
        // keeps enabledStates current.
        listController.setAnswerListener(this);

        for (int i = 0; i < (document == null ? 0 : document.getPrompts().size()); i++) {
            ((BasePrompt) document.getPrompts().get(i)).setApplyDateValue(applyDateValue);
        }
        SectionLinearLayout sectionLayout = listController.getLayout();
        // Row taps go to onChildClick, which decides whether a picker opens.
        sectionLayout.setOnChildClickListener(this);
            ((ScrollView) sheet.findViewById(ResourceIds.promptScrollView)).addView(sectionLayout,
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // Element loading starts on a background task, so the sheet is shown before any elements
        // arrive.
        preloadMultiSliders();
        // When exactly one row is visible, its editor opens at once, so the user does not have to
        // tap the only row.
        if (this.focusItem != null) {
            boolean isElementsPrompt = this.focusItem instanceof ElementPrompt;
            boolean isValuePrompt = this.focusItem instanceof ValuePrompt;
            DataItemType type = this.focusItem.getType();
            if ((isValuePrompt && type == DataItemType.Geolocation)
                    || (isElementsPrompt && type == DataItemType.ElementsInline)) {
                // Posting delays the selection until a later turn of the main thread's queue,
                // after this setup has returned.
                sheet.post(new Runnable() {
                    @Override
                    public void run() {
                        listController.selectItem(0);
                    }
                });
            } else if ((isValuePrompt && type == DataItemType.Calendar)
                    || (isElementsPrompt && (type == DataItemType.AttributeElement || type == DataItemType.Barcode || type==DataItemType.Calendar))) {
                // Calendar and attribute-element rows are selected at once, without posting.
                listController.selectItem(0);
            } else  if (isValuePrompt && (type == DataItemType.TextBox
                                            || type == DataItemType.Barcode
                                        )) {
                // Text and barcode value rows only need the keyboard, and it is shown on a later
                // turn of the main thread's queue. Row 0 is the only row in this case.
                sheet.post(new Runnable() {
                    @Override
                    public void run() {
                        ((DynamicTextBoxView) listController.getItemView(0)).setKeyboardVisible(true, activity);
                    }
                });
            }
        }
    }

    /**
     * A string of spaces is not blank here; only null or "" count.
     */
    private boolean isBlank(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * A new Params object is built on every call, so each request gets the prompt's current
     * project, instance and data source. The data source id is null when the prompt has no data
     * source.
     */
    private ElementRequest.Params createElementParams(ElementPrompt elementPrompt) {
        ElementRequest.Params params = new ElementRequest.Params();
        params.projectId = elementPrompt.getDocument().getProjectId();

        params.promptInstanceId = elementPrompt.getInstanceId();
        if (elementPrompt.getDataSource() != null)
            params.dataSourceId = elementPrompt.getDataSource().getId();
        else
            params.dataSourceId = null;
        return params;
    }

    private void incrementPromptCount() {
        promptFragmentCount += 1;
    }

    /**
     * The loop runs on a TaskExecutor thread. MultiSlider rows load all their elements;
     * ElementsInline rows load one page with valueOnly set. Both casts assume these types only
     * ever belong to element prompts.
     */
    private void preloadMultiSliders() {
        TaskExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < listController.getItemCount(); i++) {
                    DataItem item = (DataItem) listController.getItem(i);
                    if (item.getType() == DataItemType.MultiSlider) {
                        showElementPicker((ElementPrompt) item, true, false);
                    } else if (item.getType() == DataItemType.ElementsInline) {
                        showElementPicker((ElementPrompt) item, false, true);
                    }
                }
            }
        });
    }

    /**
     * Maps the "GeographicMapping" property to an address type: "0" is country, "1" state, "2"
     * city and "3" zip code. For example, "2" returns ADDRESS_CITY. Any other number, or a blank
     * property, returns null, and a non-numeric value throws NumberFormatException from
     * Integer.valueOf.
     */
    private SimpleGeoView.Mapping.AddressType geoMappingType(ElementPrompt prompt) {
        if (!isBlank(prompt.getProperty("GeographicMapping"))) {
            int mappingType = Integer.valueOf(prompt.getProperty("GeographicMapping"));
            if (mappingType == 0) {
                return SimpleGeoView.Mapping.AddressType.ADDRESS_COUNTRY;
            } else if (mappingType == 1) {
                return SimpleGeoView.Mapping.AddressType.ADDRESS_STATE;
            } else if (mappingType == 2) {
                return SimpleGeoView.Mapping.AddressType.ADDRESS_CITY;
            } else if (mappingType == 3) {
                return SimpleGeoView.Mapping.AddressType.ADDRESS_ZIPCODE;
            }
        }
        return null;
    }

    /**
     * Copies the row controller's selection into the prompt as its answer. An
     * ElementAnswerController also supplies the selected elements. With refresh set, only the row
     * is redrawn, because silentRefresh is false and so no picker opens.
     */
    private void syncElementAnswer(ElementPrompt prompt, boolean refresh) {
        AnswerController answer = ((DataItem) prompt).getController();
        prompt.applyAnswer(answer.getSelection());
        if (answer instanceof ElementAnswerController) {
            prompt.setSelectedElements(((ElementAnswerController) answer).getSelection());
        }
        if(refresh) {
            refreshPromptAnswer(prompt, false);
        }
    }

    /**
     * Stores the controller's value as the answer, then updates the row.
     */
    private void syncValueAnswer(ValuePrompt prompt, boolean refreshAnswer) {
        // The answer is stored before any check, so an empty required answer is still saved.
        prompt.setAnswer(prompt.getValueController().getValue());

        // Only when isTablet is false is an empty required answer reported with a short
        // message.
        if (!isTablet && TextUtils.isEmpty(prompt.getAnswer()) && prompt.isRequired()) {
            LoadingIndicator.fromResource(activity, AppResourceIds.promptRequiredMessage, Toast.LENGTH_SHORT).show();
        }

        // A prompt that is not a visible row gets index -1 from indexOf.
        if (listController != null) {
            int index = listController.indexOf(prompt);
            DataItem item = (DataItem) prompt;
            // Text and barcode rows close the keyboard instead of being redrawn.
            if (item.getType() == DataItemType.TextBox
                || item.getType() == DataItemType.Barcode) {
                ((DynamicTextBoxView)listController.getItemView(index)).setKeyboardVisible(false, activity);
            } else {
                listController.refreshItem(index);
            }
        }
    }

    /**
     * A null prompt is ignored. Reopening a prompt whose picker is already added does nothing. The
     * callback and selection listener are set only when the fragment is first built, while the
     * pattern, range and selected dates are applied again on every open.
     */
    private void showCalendarFragment(final ElementPrompt prompt, PromptCallback callback) {
        if(prompt == null) {
            return;
        }

        DateConverter formatter = createFormatter(prompt, activity);

        MultiSelectFragment fragment;
        if (dateFragments.containsKey(prompt)) {
            fragment = (MultiSelectFragment) dateFragments.get(prompt);
            if (fragment.isAdded()) {
                return;
            }
        } else {
            fragment = new MultiSelectFragment();
            fragment.setPrompt(prompt);
            fragment.setCallback(callback);
            dateFragments.put(prompt, fragment);
            fragment.setSelectionListener(new MultiSelectFragment.SelectionListener() {
                @Override
                public void onSelectionChanged(SortedSet<String> newSelection, SelectionSource source) {
                    // Selection changes are applied only when the row's controller is a
                    // DateAnswerController; other controllers leave the answer unchanged.
                    if (((DataItem) prompt).getController() instanceof DateAnswerController) {
                        ((DateAnswerController) ((DataItem) prompt).getController()).setSelectedDates(newSelection);
                        refreshPromptAnswer(prompt, false);
                    }
                }

            });
            // Multi-select is switched on only when more than one selection is allowed; otherwise
            // the fragment keeps its default mode.
            if (fragment.getMaxSelections() > 1) {
                fragment.setMultiSelect(true);
            }
        }

        fragment.setDatePattern(formatter.getDatePattern());
        // The third argument is Long.MIN_VALUE, the same value the parse helpers treat as an
        // unparsed date.
        fragment.setDateRange(
                formatter.parse(prompt.getProperty("LocalizedMinDate"), DateConverter.InputFormat.INPUT_DATE),
                formatter.parse(prompt.getProperty("LocalizedMaxDate"), DateConverter.InputFormat.INPUT_DATE),
                Long.MIN_VALUE);

        DataItem dataItem = (DataItem) prompt;
        if(dataItem.getController() instanceof DateAnswerController) {
            DateAnswerController dateAnswer = (DateAnswerController) dataItem.getController();
            // Entries that fail to parse are dropped. A null list comes back only when the
            // selection itself is null.
            List<Long> dateValues = parseDateValues(dateAnswer.getSelection(), formatter);
            if (dateValues != null) {
                fragment.setSelectedDates(dateValues);
            }
        }
        showFragment(fragment);
    }

    /**
     * Reusing a stored picker keeps the callback it was built with. A new picker replaces the
     * elementFragment field and is set up for lookup or for geography before it is shown.
     */
    private void showElementFragment(final ElementPrompt prompt, PromptCallback callback) {
        if (elementFragments.containsKey(prompt)) {
            Fragment fragment;
            fragment = elementFragments.get(prompt);
            if (fragment.isAdded()) {
                return;
            }

            showFragment(fragment);
        } else {
            elementFragment = new ElementListFragment();
            elementFragment.setPrompt(prompt);
            elementFragment.setCallback(callback);
            // Lookup is checked first, so a prompt with both lookup and geo enabled is set up only
            // for lookup.
            if (prompt.getAnswerController().isLookupEnabled()) {
                elementFragment.setLookupParamsProvider(new ElementRequest.ParamsProvider() {
                    @Override public ElementRequest.Params getParams() {
                        ElementRequest.Params params = new ElementRequest.Params();
                        params.projectId = prompt.getDocument().getProjectId();
                        params.attributeId = prompt.getAttributeId();
                        params.lookupForm = prompt
                                .getProperty("LookupForm");
                        if (prompt.getDataSource() != null) {
                            params.dataSourceId = prompt.getDataSource().getId();
                        } else {
                            params.dataSourceId = null;
                        }
                        return params;
                    }

                });
                // This local holds the picker built by this call, so the handler updates the
                // picker it belongs to even after elementFragment is replaced.
                final ElementListFragment lookupFragment = elementFragment;
                elementFragment.setResultHandler(new ResultHandler() {
                    @Override
                    public void onResult(Intent resultIntent) {
                        // A result whose "res" extra is missing or empty is ignored. Otherwise the
                        // result is applied, the list reloads, and the prompt's answer and row are
                        // updated.
                        String resId = resultIntent.getStringExtra("res");
                        if (resId != null && !resId.isEmpty()) {
                            lookupFragment.applyResult(prompt.getAnswerController(), resId, listener);
                            lookupFragment.refreshList();
                            syncElementAnswer(prompt, true);
                        }
                    }
                });
            } else if (prompt.getAnswerController().isGeoEnabled()
                    && !isBlank(prompt.getProperty("GeographicMapping"))) {
                elementFragment.setAddressType(geoMappingType(prompt));
                // The geo provider is set on the prompt's answer controller, not on the fragment.
                prompt.getAnswerController().setGeoParamsProvider(new ElementRequest.ParamsProvider() {
                    @Override public ElementRequest.Params getParams() {
                        ElementRequest.Params params = new ElementRequest.Params();
                        params.projectId = prompt.getDocument().getProjectId();
                        params.attributeId = prompt.getAttributeId();
                        // The geo request reads the same "LookupForm" property, but stores it as
                        // geoLookupForm.
                        params.geoLookupForm = prompt
                                .getProperty("LookupForm");
                        if (prompt.getDataSource() != null) {
                            params.dataSourceId = prompt.getDataSource().getId();
                        } else {
                            params.dataSourceId = null;
                        }

                        return params;
                    }

                });
            }

            elementFragment.setElementSource(prompt.getElementSource());
            elementFragment.setAnswerController(prompt.getAnswerController());
            // The provider calls createElementParams on every request rather than caching one
            // Params object.
            elementFragment.setParamsProvider(new ElementRequest.ParamsProvider() {
                @Override
                public ElementRequest.Params getParams() {
                    return createElementParams(prompt);
                }
            });


            // Clearing the picker empties the prompt's selection; a single change adds or removes
            // that one element. Both paths then redraw the row.
            elementFragment.setSelectionListener(new AnswerController.SelectionListener<Element>() {
                @Override public void onCleared() {
                    clearListValue(prompt);
                }

                @Override public void onItemChanged(Element item, int idx, boolean isDeselect) {
                    updateListValue(prompt, item, idx, isDeselect);
                }

            });
            // The picker is stored before it is shown, so a second click finds it and returns if
            // it is already added.
            elementFragments.put(prompt, elementFragment);
            showFragment(elementFragment);
        }
    }

    /**
     * Returns early, and leaves any loading indicator showing, when there is no anchor or the text
     * is null or empty. Otherwise the indicator is dismissed and the message is shown at the top,
     * below the action bar. A runnable posted to the anchor dismisses the message after 3000 ms.
     */
    public static void showToast(final Activity activity, View anchor, LoadingIndicator loadingIndicator, final String text) {
        if (anchor == null || text == null || text.length() <=0) {
            return;
        }
        if (loadingIndicator != null) {
            loadingIndicator.dismiss();
        }
        final LoadingIndicator toast = LoadingIndicator.fromText(activity, text, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP, 0, ViewUtils.getActionBarHeight(activity));
        anchor.postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.dismiss();
            }
        }, 3000);
        toast.show();
    }

    /**
     * A wait count of zero still shows a message; only a negative count or a missing activity
     * shows nothing.
     */
    public static void showCountToast(Activity activity, View anchor, LoadingIndicator loadingIndicator, int waitCount) {
        if (activity == null || waitCount < 0) {
            return;
        }
        String text = String.format(activity.getString(AppResourceIds.promptWaitCountMessage), waitCount);
        showToast(activity, anchor, loadingIndicator, text);
    }

    /**
     * Only element prompts are checked. The answer is applied from the controller's selection, or
     * from the prompt's own answer when there is no controller. The method returns true only for a
     * missing or too-small answer and only when there is an anchor; the message itself is posted
     * to the anchor. The number shown is at least 1, so a minCount of 0 displays 1.
     */
    public static boolean showAnswerErrorIfAny(BasePrompt prompt, final Activity activity, final View anchor, final LoadingIndicator loadingIndicator) {
        if (prompt != null && prompt instanceof ElementPrompt) {
            ElementPrompt elementPrompt = (ElementPrompt) prompt;
            AnswerController answerController = elementPrompt.getAnswerController();
            AnswerState state = elementPrompt.applyAnswer(answerController != null?
                                    answerController.getSelection(): elementPrompt.getAnswer());
            if(!state.valid) {
                BasePrompt.AnswerError error = state.error;
                if (error == BasePrompt.AnswerError.EnumNoAnswerInRequired
                        || error == BasePrompt.AnswerError.EnumAnswerTooFew) {
                    if (anchor != null) {
                        anchor.post(new Runnable() {
                            @Override
                            public void run() {
                                String text = String.format(activity.getString(AppResourceIds.promptMinAnswerMessage), Math.max(1, state.minCount));
                                showToast(activity, anchor, loadingIndicator, text);
                            }
                        });
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * This works like showCountToast but uses the required-count message.
     */
    public static void showRequiredCountToast(Activity activity, View anchor, LoadingIndicator loadingIndicator, int waitCount) {
        if (activity == null || waitCount < 0) {
            return;
        }

        String text = String.format(activity.getString(AppResourceIds.promptRequiredCountMessage), waitCount);
        showToast(activity, anchor, loadingIndicator, text);
    }

    /**
     * Builds a single-date picker the first time, then reuses it. The pattern and range are set
     * again on every open, and the current value is preselected only when it is not blank.
     */
    private void showDateFragment(final ValuePrompt<?> prompt) {
        MultiSelectFragment fragment;
        if (dateFragments.containsKey(prompt)) {
            fragment = (MultiSelectFragment) dateFragments.get(prompt);
            if (fragment.isAdded()) {
                return;
            }
        } else {
            fragment = new MultiSelectFragment();
            fragment.setPrompt(prompt);
            fragment.setMultiSelect(false);
            fragment.setSelectionListener(new MultiSelectFragment.SelectionListener() {
                @Override
                public void onSelectionChanged(SortedSet<String> newSelection, SelectionSource source) {
                    if(newSelection != null && newSelection.size() > 0) {
                        // In the sorted set, next() returns the first date string in sort order.
                        // An empty or null selection sets the value to null instead.
                        String dateAnswer = newSelection.iterator().next();
                        prompt.getValueController().setValue(dateAnswer);
                    } else {
                        prompt.getValueController().setValue(null);
                    }

                    syncValueAnswer(prompt, true);
                }
            });

            dateFragments.put(prompt, fragment);
        }

        DateConverter formatter = createFormatter(prompt, activity);
        fragment.setDatePattern(formatter.getDatePattern());

        applyDateRange(fragment, prompt);

        if (!isBlank(prompt.getValueController().getValue())) {
            List<Long> dateValues = parseDateTimeValues(prompt.getValueController().getValue(), formatter);
            if (dateValues != null) {
                fragment.setSelectedDates(dateValues);
            }
        }

        showFragment(fragment);
    }

    /**
     * Unlike the calendar picker, a reused date-time picker gets the latest callback before the
     * isAdded check. Each text change is stored as the value and synced to the row.
     */
    private void showDateTimeFragment(final ValuePrompt<?> prompt, PromptCallback mulitFragmentCallback) {
        DateTimeFragment fragment;
        if (dateFragments.containsKey(prompt)) {
            fragment = (DateTimeFragment) dateFragments.get(prompt);
            fragment.setCallback(mulitFragmentCallback);
            if (fragment.isAdded()) {
                return;
            }
        } else {
            fragment = new DateTimeFragment();
            fragment.setCallback(mulitFragmentCallback);
            fragment.setTextListener(new DateTimeFragment.TextListener() {
                @Override
                public void onTextChanged(String text) {
                    prompt.getValueController().setValue(text);

                    syncValueAnswer(prompt, true);
                }
            });

            dateFragments.put(prompt, fragment);
        }

        DateConverter formatter = createFormatter(prompt, activity);
        fragment.setPatterns(formatter.getDatePattern(), formatter.getTimePattern(),
                formatter.getDateTimePattern());

        // The raw min and max strings are set here, and applyDateRange then sets the same bounds
        // as parsed times. The casts fail if these values are not strings.
        fragment.setRange((String) prompt.getMinValue(),
            (String) prompt.getMaxValue());

        applyDateRange(fragment, prompt);

        if (!isBlank(prompt.getValueController().getValue())) {
            // The current value is parsed as a date-time and passed to the picker as its initial
            // moment.
            long date = formatter.parse(prompt.getValueController().getValue(), DateConverter.InputFormat.INPUT_DATE_TIME);
            fragment.setDateTime(date);
        }

        showFragment(fragment);
    }

    /**
     * The "ShowTime" property chooses the picker: any non-zero integer gives the date-time picker,
     * while null or "0" gives the date-only picker. A non-numeric value throws
     * NumberFormatException.
     */
    private void showDateEntry(ValuePrompt<?> prompt, PromptCallback mulitFragmentCallback) {
        if (prompt == null) {
            return;
        }

        String showTime = prompt.getProperty("ShowTime");
        if(showTime != null && Integer.parseInt(showTime) != 0) {
            showDateTimeFragment(prompt, mulitFragmentCallback);
        } else {
            showDateFragment(prompt);
        }
    }

    /**
     * Both picker types receive the prompt's min, max and current answer, all parsed as
     * date-times.
     */
    private void applyDateRange(DateRangePicker fragment, ValuePrompt prompt) {
        DateConverter formatter = createFormatter(prompt, activity);
        fragment.setDateRange(
                formatter.parse((String) prompt.getMinValue(), DateConverter.InputFormat.INPUT_DATE_TIME),
                formatter.parse((String) prompt.getMaxValue(), DateConverter.InputFormat.INPUT_DATE_TIME),
                formatter.parse(prompt.getAnswer(), DateConverter.InputFormat.INPUT_DATE_TIME));
    }

    /**
     * Tablets replace the detail container and track the fragment for release. In single-row mode
     * the fragment replaces the single-prompt container, with no back stack and no count.
     * Otherwise the fragment is pushed onto the back stack and counted, so isPromptStackEmpty
     * depends on the host calling onPromptFragmentPopped for each pop.
     */
    private void showFragment(final Fragment fragment) {
        if (fragment == null) {
            return;
        }
        FragmentTransaction ft = activity.getSupportFragmentManager().beginTransaction();

        if(isTablet) {
            ft.replace(ResourceIds.promptDetailContainer, fragment).commit();
            currentFragment = fragment;
        } else if(this.focusItem != null) {
            ft.replace(ResourceIds.singlePromptContainer, fragment).commit();
        } else {
            ft.add(ResourceIds.promptFragmentContainer, fragment).addToBackStack(null).commit();
            incrementPromptCount();
        }
    }

    /**
     * The listener runs before the controller's onSubmitted, and the boolean that onSubmit returns
     * is ignored here.
     */
    private void notifyListener() {
        if(listener != null) {
            listener.onSubmit(clearOnSubmit);
        }
        if(listController != null) {
            listController.onSubmitted();
        }
    }

    /**
     * The list returned by getSelection is changed in place and then handed to
     * setSelectedElements. Removal matches with equals, and adding does not skip duplicates. A
     * null prompt, controller or element is ignored.
     */
    private void updateListValue(ElementPrompt prompt, Element element,
                                 int position, boolean remove) {
        if (null == prompt || null == prompt.getAnswerController()) {
            return;
        }
        if (null == element) {
            return;
        }
        List<Element> elements = prompt
                .getAnswerController().getSelection();
        if (remove) {
            elements.remove(element);
        } else {
            elements.add(element);
        }
        prompt.setSelectedElements(elements);
        refreshPromptAnswer(prompt, false);
    }

    private void clearListValue(ElementPrompt prompt) {
        if (prompt == null) {
            return;
        }
        // The same empty list becomes both the prompt's selected elements and the controller's
        // selection.
        ArrayList<Element> elements = new ArrayList<Element>();
        prompt.setSelectedElements(elements);
        AnswerController answerController = prompt.getAnswerController();
        if (answerController != null) {
            answerController.setSelection(elements);
        }
        refreshPromptAnswer(prompt, false);
    }

    /**
     * Returns an empty list, not null, when the string does not parse. For example, an unparsable
     * value yields [] and a valid one yields a list with one timestamp. null comes back only for
     * null input.
     */
    private List<Long> parseDateTimeValues(String dateValue, DateConverter formatter) {
        if (dateValue == null || formatter == null) {
            return null;
        }
        List<Long> dateValues = new ArrayList<Long>();
        long value = formatter.parse(dateValue, DateConverter.InputFormat.INPUT_DATE_TIME);
        if (value != Long.MIN_VALUE) {
            dateValues.add(value);
        }
        return dateValues;
    }

    /**
     * Each string is parsed as a date and failures are skipped. For example, ["bad", valid] yields
     * a list with one timestamp.
     */
    private List<Long> parseDateValues(List<String> dateValue, DateConverter formatter) {
        if (dateValue == null || formatter == null) {
            return null;
        }
        List<Long> dateValues = new ArrayList<Long>();
        for (String value : dateValue) {
            long dateValueLong = formatter.parse(value, DateConverter.InputFormat.INPUT_DATE);
            if (dateValueLong != Long.MIN_VALUE) {
                dateValues.add(dateValueLong);
            }
        }
        return dateValues;
    }

    /**
     * Loads elements for the prompt and applies them to its answer controller. isOpen loads
     * everything; otherwise only one page is loaded. Load errors go to the listener.
     */
    private void showElementPicker(final ElementPrompt prompt, boolean isOpen, final boolean valueOnly) {
        ElementRequest dimensionGetter = new ElementRequest(25, 20);

        dimensionGetter.setParams(createElementParams(prompt));

        ElementRequest.Callback dimensionCallback = new ElementRequest.Callback() {
            @Override
            public void onLoaded(ElementRequest el) {
                prompt.getAnswerController().applyRequest(el);
                final boolean isInline = ((DataItem) prompt).getType() == DataItemType.ElementsInline;
                DataItem oldFocus = listController.getFocusedItem();
                // After loading, only inline rows or the currently focused prompt are redrawn;
                // valueOnly becomes the silentRefresh flag.
                if (isInline || (oldFocus == prompt)) {
                    refreshPromptAnswer(prompt, valueOnly);
                }
            }

            @Override
            public void onError(String message, int code) {
                listener.onError(message);
            }
        };

        if (isOpen) {
            dimensionGetter.loadAll(MstrApplication.getInstance(), dimensionCallback);
        } else {
            dimensionGetter.loadPage(MstrApplication.getInstance(), dimensionCallback);
        }
    }

    /**
     * The shared LocaleConfig instance is switched to this prompt's locale on every call, so each
     * formatter follows the prompt it was made for.
     */
    private DateConverter createFormatter(BasePrompt prompt, Context context) {
        LocaleConfig builder = LocaleConfig.getInstance();
        builder.setLocale(prompt.getLocale(), context);
        return builder.createDateConverter();
    }

    /**
     * An orientation other than landscape or portrait keeps the panel's width. Only tablets are
     * affected, and a missing panel means no change.
     */
    public void adjustPanelWidth(int orientation, View sheet) {

        if(sheet == null) {
            return;
        }

        if(isTablet) {
            ViewGroup panel = sheet
                    .findViewById(ResourceIds.promptPanel);
            if (panel == null) {
                return;
            }
            ViewGroup.LayoutParams params = panel.getLayoutParams();
            if (params == null) {
                // When the panel has no layout params yet, MATCH_PARENT params are created first
                // and then given the orientation's width.
                params = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
            }
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                params.width = activity.getResources()
                        .getDimensionPixelSize(DimensionIds.promptPanelWidthLandscape);
            }
            if (Configuration.ORIENTATION_PORTRAIT == orientation) {
                params.width = activity.getResources()
                        .getDimensionPixelSize(DimensionIds.promptPanelWidthPortrait);
            }
            panel.setLayoutParams(params);
        }
    }

    /**
     * A negative count, which onPromptFragmentPopped only logs, also counts as empty.
     */
    public boolean isPromptStackEmpty(){
        return promptFragmentCount <=0;
    }

    /**
     * The count is not clamped. An extra pop leaves it negative, and that is logged as an error.
     */
    public void onPromptFragmentPopped(){
        promptFragmentCount--;
        if (promptFragmentCount < 0) {
            Log.e("PromptSummaryHelper", String.format("onPromptFragmentPopFromBackStack, promptFragmentCount = %d", promptFragmentCount));
        }
    }

    /**
     * Only the row whose prompt key matches is refreshed; see refreshPromptItem.
     */
    public void onPromptUpdated(PromptModel prompt) {
        if(listController != null) {
            listController.refreshPromptItem(prompt);
        }
    }

    public void submitIfEnabled() {
        if (listController != null) {
            listController.submitIfApplyEnabled();
        }
    }

    /**
     * screen is the activity whose action bar changes; the title text comes from the helper's
     * activity. Only DocumentViewerActivity is handled, and false only turns prompt mode off,
     * leaving the title.
     */
    public void updateActionBarTitle(final Activity screen, boolean hasEnabledPrompt) {
        // A screen without an action bar is left unchanged.
        if (screen == null || ViewUtils.getActionBar(screen) == null) {
            return;
        }

        if(screen instanceof DocumentViewerActivity) {
            DocumentViewerActivity dva = (DocumentViewerActivity) screen;
            if(hasEnabledPrompt) {
                String title = activity.getString(AppResourceIds.promptTitle);
                dva.setActionBarTitle(title);
                dva.setPromptMode(true);
            } else {
                dva.setPromptMode(false);
            }
        }
    }

    /**
     * Always redraws the prompt's row. When silentRefresh is set and the prompt is a visible row,
     * a picker may also open: inline rows open nothing, attribute-element and barcode rows open
     * the element picker, and calendar element prompts open the calendar picker. For example, an
     * AttributeElement prompt at row 2 opens its picker, and later answer changes there update
     * enabledStates[2].
     */
    public void refreshPromptAnswer(BasePrompt prompt, boolean silentRefresh) {
        final int index = listController != null?
                listController.indexOf(prompt): -1;
        if (listController != null) {
            listController.refreshItem(index);
        }
        final PromptCallback promptCallback = new PromptCallback() {
            @Override
            public void onAnswerStateChanged(Object state, boolean isAnswerValid) {
                onAnswerChanged(index, isAnswerValid);
            }
        };

        if (index >= 0 && silentRefresh) {
            if (((DataItem) prompt).getType() == DataItemType.ElementsInline) {
                return;
            } else if (((DataItem) prompt).getType() != DataItemType.AttributeElement && ((DataItem) prompt).getType() != DataItemType.Barcode) {
                if (((DataItem) prompt).getType() == DataItemType.Calendar
                        && prompt instanceof ElementPrompt) {
                    showCalendarFragment((ElementPrompt)prompt, promptCallback);
                }
            } else {
                showElementFragment((ElementPrompt) prompt, promptCallback);
            }
        }
    }

    public void resetListData() {
        if (listController != null) {
            listController.reset();
        }
    }

    /**
     * Value prompts first get their own click action: geolocation rows hide the keyboard and
     * switch rows toggle. Only picker-backed types continue past the type check.
     */
    @Override
    public void onChildClick(View child, final int index) {
        DataItem item = (DataItem) listController.getItem(index);
        DataItemType type = item.getType();

        if (item instanceof ValuePrompt) {
            if (type == DataItemType.Geolocation) {
                if (geoView != null) {
                    geoView.hideKeyboard();
                }
            } else if (type == DataItemType.Switch) {
                ((SwitchListItem) listController.getItemView(index)).toggle();
            }
        }

        // Barcode opens a picker only for element prompts, while Calendar continues for both value
        // and element prompts.
        if (!(type == DataItemType.AttributeElement
                || type == DataItemType.ElementsInline
                || type == DataItemType.Calendar
                || item instanceof ElementPrompt &&
                    (type == DataItemType.Barcode))) {
            return;
        }

        if (item instanceof ElementPrompt) {
            ElementPrompt prompt = (ElementPrompt) item;
            // Elements are loaded on demand only when none are loaded yet and more than one row is
            // shown.
            if (prompt.getAnswerController().getElementCount() == 0 && focusItem == null) {
                showElementPicker(prompt, false, true);
            }
        }

        final PromptCallback promptCallback = new PromptCallback() {
            @Override
            public void onAnswerStateChanged(Object state, boolean isAnswerValid) {
                onAnswerChanged(index, isAnswerValid);
            }
        };

        // ElementsInline rows pass the type check but open no fragment here.
        if (type == DataItemType.AttributeElement) {
            showElementFragment((ElementPrompt) item, promptCallback);
        }

        if (type == DataItemType.Calendar) {
            if(item instanceof ValuePrompt) {
                showDateEntry((ValuePrompt) item, promptCallback);
            }
            if(item instanceof ElementPrompt) {
                showCalendarFragment((ElementPrompt) item, promptCallback);
            }
        }
    }

    /**
     * An index outside the list is ignored. Otherwise the row's state is stored and the button is
     * enabled only if every row is valid. For example, [true, false, true] disables the button and
     * uses the disabled text colour. The button is assumed to be a TextView.
     */
    @Override
    public void onAnswerChanged(int index, boolean isAnswerValid) {
        if(enabledStates == null
            || index < 0 || index >= enabledStates.size()) {
            return;
        }

        enabledStates.set(index, isAnswerValid);

        int count = enabledStates.size();
        boolean enabled = true;
        for (int i = 0; i < count; i++) {
            if (!enabledStates.get(i)) {
                enabled = false;
                break;
            }
        }
        if (applyButton != null) {
            applyButton.setEnabled(enabled);
            int color = enabled ? ColorIds.enabledText
                    : ColorIds.disabledText;
            ((TextView) applyButton).setTextColor(activity.getResources().getColor(color));
        }
    }

    /**
     * Releases the geolocation view, removes the tablet fragment and clears both picker maps. No
     * fragment is removed while the activity is finishing.
     */
    public void release() {
        if (geoView != null) {
            geoView.release();
        }

        if (currentFragment != null) {
            if ((activity != null) && !activity.isFinishing() &&
                    activity.getSupportFragmentManager() != null &&
                    activity.getSupportFragmentManager().beginTransaction() != null) {
                // Any exception from the removal is ignored, so the maps below are still cleared.
                try {
                    activity.getSupportFragmentManager().beginTransaction().remove(currentFragment).commit();
                } catch (Exception e) {

                }
            }
        }

        if(dateFragments != null) {
            dateFragments.clear();
        }

        if(elementFragments != null) {
            elementFragments.clear();
        }
    }

    /**
     * Positions here are visible-row positions: items that isVisibleItem rejects, and the second
     * geolocation value prompt, are skipped, so they differ from the host's indices.
     */
    private class PromptListController extends DataItemListController {
        /**
         * Host index of the first geolocation value prompt, recomputed by getItemCount.
         */
        private Integer firstGeolocationIndex = null;
        // A geolocation item that follows another one is shown inside the first one's view, not as its own row.
        private Integer geolocationIndex = null;

        public PromptListController(Activity activity, ItemHost immutableDataItemHost) {
            super(activity, immutableDataItemHost);
        }

        /**
         * Walks the host items and counts only the visible rows. For example, with the host [text,
         * geo, geo, date] and geolocationIndex 2, position 2 returns the date item. Out-of-range
         * positions return null.
         */
        @Override
        public Object getItem(int position) {
            int index = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem item = (DataItem) super.getItem(i);
                if (isVisibleItem(item) && (geolocationIndex == null || i != geolocationIndex)) {
                    if (index == position) {
                        return item;
                    }
                    index++;
                }
            }
            return null;
        }

        /**
         * The listeners look up their item by position when an event fires, not when the view is
         * built.
         */
        @Override
        public synchronized DynamicListItem getItemView(final int position) {
            DynamicListItem view = super.getItemView(position);
            if (view instanceof SelectableListItem) {
                SelectableListItem listItem = (SelectableListItem) view;
                if (getItem(position) instanceof ElementPrompt) {
                    listItem.setOnSelectionChangeListener(new AnswerController.SelectionListener<Element>() {
                        @Override public void onCleared() {
                        }

                        @Override public void onItemChanged(Element item, int idx, boolean isDeselect) {
                            syncElementAnswer((ElementPrompt) getItem(position), false);
                        }
                    });
                }
            }

            if (view instanceof ValueInputListItem) {
                if(view instanceof GeolocationListItem) {
                    geoView = (GeolocationListItem) view;
                }

                // The first geolocation row's view also carries the second geolocation item, so
                // one value change syncs both prompts.
                if (view instanceof GeolocationListItem && geoView != null
                        && geolocationIndex != null) {
                    geoView
                            .setDataItem((DataItem) super.getItem(geolocationIndex));
                    geoView.setOnValueInputChangedListener(new ValueInputController.ValueListener<String>() {

                        @Override public void onValueChanged(String answer) {
                            syncValueAnswer((ValuePrompt) getItem(position), false);
                            syncValueAnswer((ValuePrompt) PromptListController.super.getItem(geolocationIndex), false);
                        }

                    });
                } else {
                    ((ValueInputListItem) view).setOnValueInputChangedListener(new ValueInputController.ValueListener<String>() {

                        @Override public void onValueChanged(String answer) {
                            syncValueAnswer((ValuePrompt) getItem(position), false);
                        }

                    });
                }
            }
            return view;
        }

        /**
         * Recomputes the visible rows on every call. As a side effect it sets both geolocation
         * indexes and focusItem. getItem and indexOf read those indexes, so this must run after
         * the item set changes and before they are used. They are worked out in locals and set
         * at the end, so a call from the preload thread never shows the UI thread a half-done
         * reset.
         */
        @Override
        public int getItemCount() {
            Integer firstIndex = null;
            Integer laterIndex = null;
            DataItem lastCounted = null;
            int index = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem item = (DataItem) super.getItem(i);
                if (item instanceof ValuePrompt &&
                    item.getType() == DataItemType.Geolocation) {
                    // For example, with the host [geo, text, geo], the first pass sets firstIndex
                    // to 0, the third sets laterIndex to 2, and the count is 2.
                    laterIndex = firstIndex != null?
                            i: null;
                    firstIndex = firstIndex != null?
                            firstIndex: i;
                }
                if (isVisibleItem(item)
                        && (laterIndex == null || i != laterIndex)) {
                    index++;
                    // focusItem ends as the last counted row; it is kept only when exactly one
                    // row was counted.
                    lastCounted = item;
                }
            }
            firstGeolocationIndex = firstIndex;
            geolocationIndex = laterIndex;
            // Only a single visible item is kept as the focus item.
            focusItem = index == 1 ? lastCounted : null;
            return index;
        }

        /**
         * Compares items by identity and counts only visible rows. The result is -1 when the item
         * is not a visible row.
         */
        public int indexOf(Object item) {
            int index = 0;
            for (int i = 0; i < super.getItemCount(); i++) {
                DataItem object = (DataItem) super.getItem(i);
                if (isVisibleItem(object) && (geolocationIndex == null || i != geolocationIndex)) {
                    if (object == item) {
                        return index;
                    }
                    index++;
                }
            }
            return -1;
        }

        /**
         * Unsupported items are hidden, and geolocation items are shown only when they are value
         * prompts.
         */
        public boolean isVisibleItem(DataItem item) {
            DataItemType type = item.getType();
            return type != DataItemType.Unsupported && type != DataItemType.Geolocation || type == DataItemType.Geolocation && item instanceof ValuePrompt;
        }

        /**
         * Scans only the row views already built. It stops at the first key match, which is
         * refreshed only if it is a value-input row.
         */
        public void refreshPromptItem(PromptModel prompt){
            if(prompt == null) {
                return;
            }
            for (DynamicListItem itemView : itemViews.values()) {
                if (!(itemView.getDataItem() instanceof BasePrompt)
                        || !TextUtils.equals(prompt.getKey(),
                        ((BasePrompt) itemView.getDataItem()).getKey())) {
                    continue;
                }
                if (itemView instanceof ValueInputListItem) {
                    ((ValueInputListItem) itemView).refresh();
                }
                break;
            }
        }

        public void submitIfApplyEnabled() {
            // Submits only while the sheet's apply button is enabled; a sheet without one never does.
            if(applyButton != null && applyButton.isEnabled()) {
                notifyListener();
            }
        }
    }

    /**
     * The work that DelayedAction runs once its delay has passed.
     */
    public static interface Action {
        public void run();
    }

    /**
     * Runs its action once, after delayMillis, on a Timer thread rather than the main thread.
     * restart cancels the pending run before scheduling a new one.
     */
    public static class DelayedAction
    {
        private Action action;
        private int delayMillis;

        private Timer timer;

        /**
         * Set to true by schedule and to false by cancel.
         */
        private Boolean scheduled;

        public DelayedAction(int delayMillis, Action action) {
            this.delayMillis = delayMillis;
            this.action = action;
        }

        public void restart() {
            cancel();
            schedule();
        }

        /**
         * Each call creates a new Timer. Calling schedule twice without cancel leaves the first
         * timer pending, so its action runs as well.
         */
        public void schedule() {
            this.timer = new Timer();
            this.timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Each schedule runs on a new Timer thread, so prepare is called once per
                    // thread. The looper is told to quit once what is due has run, so loop returns
                    // and the timer thread does not stay in it.
                    Looper.prepare();
                    action.run();
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            }, delayMillis);
            this.scheduled = true;
        }

        /**
         * With no timer yet, this only sets scheduled to false.
         */
        public void cancel() {
            if (timer != null) {
                timer.cancel();
            }
            scheduled = false;
        }
    }

    /**
     * onSubmit receives clearOnSubmit when the user applies the prompts; onError receives the
     * messages of failed element loads.
     */
    public static interface PromptListener{
        public boolean onSubmit(boolean forceRefresh);
        public void onError(String message);
    }
}
