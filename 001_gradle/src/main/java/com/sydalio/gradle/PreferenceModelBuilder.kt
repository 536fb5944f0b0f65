/*
 * Collects the fields of a PreferenceModel through chained setters and creates the model in
 * build(). Only the key and the layout name are required. The layout name is trimmed of its .xml
 * suffix once, at construction.
 */
package com.sydalio.gradle

class PreferenceModelBuilder(private val key: String, layoutNameParam: String) {

    /**
     * Every optional field starts as null, which PreferenceModel treats as absent, so unset fields
     * produce no XML attribute.
     */
    private var title: String? = null
    private var summary: String? = null
    private var dialogMessage: String? = null
    private var dialogTitle: String? = null
    private var negativeButtonText: String? = null
    private var positiveButtonText: String? = null
    private var listPreferenceEntries: String? = null
    private var summaryOn: String? = null
    private var summaryOff: String? = null
    private var switchTextOn: String? = null
    private var switchTextOff: String? = null
    private var entries: String? = null
    private var entryValues: String? = null

    private var layoutName: String

    /**
     * Cuts at the first occurrence of .xml anywhere in the name: settings.xml gives settings, and
     * main.xmlprefs gives main. A name without .xml is kept as given.
     */
    init {
        layoutName = layoutNameParam
        if (layoutName.contains(".xml")) {
            layoutName = layoutName.substring(0, layoutName.indexOf(".xml"))
        }
    }


    /**
     * Each call creates a new model from the current values, so the builder can be changed and
     * built again without affecting earlier models.
     */
    fun build(): PreferenceModel {
        return PreferenceModel(
            key,
            layoutName,
            title,
            summary,
            dialogMessage,
            dialogTitle,
            negativeButtonText,
            positiveButtonText,
            listPreferenceEntries,
            summaryOn,
            summaryOff,
            switchTextOn,
            switchTextOff,
            entries,
            entryValues
        )
    }

    /**
     * Every setter returns this for chaining. Passing null clears a value set earlier, and a later
     * call to the same setter overwrites the previous one.
     */
    fun title(title: String?): PreferenceModelBuilder {
        this.title = title
        return this
    }

    fun summary(summary: String?): PreferenceModelBuilder {
        this.summary = summary
        return this
    }

    fun dialogMessage(dialogMessage: String?): PreferenceModelBuilder {
        this.dialogMessage = dialogMessage
        return this
    }

    fun dialogTitle(dialogTitle: String?): PreferenceModelBuilder {
        this.dialogTitle = dialogTitle
        return this
    }

    fun negativeButtonText(negativeButtonText: String?): PreferenceModelBuilder {
        this.negativeButtonText = negativeButtonText
        return this
    }

    fun positiveButtonText(positiveButtonText: String?): PreferenceModelBuilder {
        this.positiveButtonText = positiveButtonText
        return this
    }

    fun listPreferenceEntries(listPreferenceEntries: String?): PreferenceModelBuilder {
        this.listPreferenceEntries = listPreferenceEntries
        return this
    }

    fun summaryOn(summaryOn: String?): PreferenceModelBuilder {
        this.summaryOn = summaryOn
        return this
    }

    fun summaryOff(summaryOff: String?): PreferenceModelBuilder {
        this.summaryOff = summaryOff
        return this
    }

    fun switchTextOn(switchTextOn: String?): PreferenceModelBuilder {
        this.switchTextOn = switchTextOn
        return this
    }

    fun switchTextOff(switchTextOff: String?): PreferenceModelBuilder {
        this.switchTextOff = switchTextOff
        return this
    }

    fun entries(entries: String?): PreferenceModelBuilder {
        this.entries = entries
        return this
    }

    /**
     * This is the last setter; build() must be called to obtain the model, since setters only
     * change the builder.
     */
    fun entryValues(entryValues: String?): PreferenceModelBuilder {
        this.entryValues = entryValues
        return this
    }

}
