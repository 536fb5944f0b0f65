/*
 * Rewrites method calls as ASM streams one method's bytecode to targetWriter. Android and Compose
 * calls that take a resource id are redirected to static methods on the class named by
 * sydalioPluginOwner, or on a proxy from the connector. Each rewrite becomes INVOKESTATIC with the
 * old receiver type prepended to the descriptor, so the operands already on the stack match the
 * new parameters. Owners are matched by name, through the current class's superclasses, or for
 * getString through classContext. Recorded local indices let a setupNavController call follow
 * setupActionBarWithNavController. A @NoSydalio method annotation turns all rewriting off.
 */
package com.sydalio.gradle

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Wraps targetWriter, and instructions not overridden here pass through the MethodVisitor base to
 * it. currentClass and superClasses describe the class being instrumented and are compared in
 * dotted form against owner names. The connector supplies proxy methods and the name of the class
 * that holds them.
 */
class StringManipulationMethodVisitor(private val targetWriter : MethodVisitor, private val methodName: String?, private val classContext : ClassContext, private val currentClass: String, private val superClasses: List<String>, private val classAndMethodVisitorConnector: ClassAndMethodVisitorConnector)
    : MethodVisitor(SydalioPlugin.ASM_API, targetWriter) {
    /**
     * Method names and JVM descriptors of the calls that visitMethodInsn recognises. Several
     * setTitle constants share one name and descriptor and are told apart only by the owner test
     * used with them.
     */
    companion object{
        const val logPrefix = "StringManipulationMethodVisitor:"
        /**
         * Internal name, with slashes, of the static helper class that receives rewritten calls;
         * the dollar sign is escaped so the name keeps a literal dollar.
         */
        const val sydalioPluginOwner = "com/sydalio/android/\$InternalALPlugin"
        const val methodGetString = "getString"
        /**
         * A JVM descriptor lists parameter types in parentheses, then the return type, so
         * (I)Ljava/lang/String; takes an int and returns a String. Each descriptor constant pairs
         * with the method-name constant above it.
         */
        const val signatureGetString = "(I)Ljava/lang/String;"
        const val signatureGetStringWithArgs = "(I[Ljava/lang/Object;)Ljava/lang/String;"
        const val methodGetQuantityString = "getQuantityString"
        const val signatureGetQuantityString = "(II)Ljava/lang/String;"
        const val signatureGetQuantityStringArgs = "(II[Ljava/lang/Object;)Ljava/lang/String;"
        const val methodStringResource = "stringResource"
        const val signatureStringResource = "(ILandroidx/compose/runtime/Composer;I)Ljava/lang/String;"
        const val signatureStringResourceArgs = "(I[Ljava/lang/Object;Landroidx/compose/runtime/Composer;I)Ljava/lang/String;"
        const val methodStringArrayResource = "stringArrayResource"
        const val signatureStringArrayResource = "(ILandroidx/compose/runtime/Composer;I)[Ljava/lang/String;"
        const val methodGetStringArray = "getStringArray"
        const val signatureGetStringArray = "(I)[Ljava/lang/String;"
        const val methodSetSupportActionBar = "setSupportActionBar"
        const val signatureSetSupportActionBar = "(Landroidx/appcompat/widget/Toolbar;)V"
        const val methodSetActionBar = "setActionBar"
        const val signatureSetActionBar = "(Landroid/widget/Toolbar;)V"
        const val methodSetTitleActionBar = "setTitle"
        const val signatureSetTitleActionBar = "(I)V"
        const val methodSetSubTitleActionBar = "setSubtitle"
        const val signatureSetSubTitleActionBar = "(I)V"
        const val methodSetTitleActivity = "setTitle"
        const val signatureSetTitleActivity = "(I)V"
        const val methodAttachBaseContext = "attachBaseContext"
        const val signatureAttachBaseContext = "(Landroid/content/Context;)V"
        const val methodSetNeutralButton = "setNeutralButton"
        const val methodSetPositiveButton = "setPositiveButton"
        const val methodSetNegativeButton = "setNegativeButton"
        const val methodSetMessage = "setMessage"
        const val methodSetTitle = "setTitle"
        const val methodSetHint = "setHint"
        const val methodSetText = "setText"
        const val methodGetMenuInflater = "getMenuInflater"
        const val methodAddPreferencesFromResource = "addPreferencesFromResource"
        const val methodSetPreferencesFromResource = "setPreferencesFromResource"
        const val methodSetupActionBarWithNavController = "setupActionBarWithNavController"
        /**
         * Type descriptor of the annotation that visitAnnotation compares against to switch
         * rewriting off for the whole method.
         */
        const val signatureNoSydalio = "Lcom/sydalio/annotation/NoSydalio;"

        /**
         * Returns true when the descriptor contains any listed descriptor as a substring, not only
         * on equality; an empty list gives false. Several callers still compare exact descriptors
         * afterwards before they pick a new descriptor.
         */
        private fun isCorrectSignature(
            signature: String,
            signatures: List<String>
        ): Boolean {
            signatures.forEach {
                if (signature.contains(it))
                    return true
            }
            return false
        }
    }

    /**
     * Set by visitAnnotation and read by visitMethodInsn; it is public, so code holding this
     * visitor can read whether the method opted out.
     */
    var noSydalioFound = false
    // indices of the local variables loaded so far, used to find the arguments of setupActionBarWithNavController
    private val localStack = mutableListOf<Int>()

    /**
     * Returns true if the owner is listed directly. Otherwise, when the owner is the current class
     * or one of its superclasses, it returns true if any superclass is listed. Example: owner
     * com/app/Main with currentClass com.app.Main and superClasses containing android.app.Activity
     * matches the Activity list, while an unrelated owner com/app/Util gives false. Callers can
     * pass another class's name and superclasses to test a class loaded through classContext.
     */
    private fun checkForClass(className: String, classNames: List<String>, currentClass: String =  this.currentClass, superClasses: List<String> = this.superClasses): Boolean{
        // Owner names arrive in internal form with slashes, while the lists hold dotted names, so
        // android/content/Context becomes android.content.Context before comparing.
        val checkClassName = className.replace("/", ".")
        if(classNames.any { it == checkClassName})
            return true
        else if(currentClass == checkClassName || superClasses.any { it == checkClassName }){
            superClasses.forEach{superClass ->
                if(classNames.any() { superClass == it })
                    return true
            }
        }
        return false
    }

    /**
     * TypedArray is matched apart from the Context-like owners because its calls go to a separate
     * helper, getStringTypedArray, which takes the array and an index.
     */
    private fun isCallFromTypedArray(owner: String, currentClass: String = this.currentClass, superClasses: List<String> = this.superClasses): Boolean{

        return checkForClass(owner, listOf("android.content.res.TypedArray"), currentClass, superClasses)
    }

    /**
     * Used for setActionBar, setSupportActionBar, setTitle and getMenuInflater, where only
     * Activity types are redirected.
     */
    private fun isCallFromActivity(owner: String): Boolean{
        return checkForClass(owner, listOf("android.app.Activity", "android.support.v4.app.ActivityCompat"))
    }

    private fun isCallFromPreferenceFragmentCompat(owner : String): Boolean{
        return checkForClass(owner, listOf("androidx.preference.PreferenceFragmentCompat"))
    }

    private fun isCallFromPreferenceFragment(owner : String): Boolean{
        return checkForClass(owner, listOf("android.preference.PreferenceFragment"))
    }

    /**
     * Owners whose getString, getQuantityString and getStringArray calls are redirected. Resources
     * is included, so calls on a Resources object take the same route as calls on a Context or a
     * Fragment.
     */
    private fun isCallFromContext(owner: String, currentClass: String = this.currentClass, superClasses: List<String> = this.superClasses): Boolean{
        val checkClasses = listOf("android.content.Context",
            "android.content.res.Resources",
            "androidx.fragment.app.Fragment",
            "android.support.v4.app.Fragment",
            "android.app.Fragment",
            "android.app.Activity",
            "android.support.v4.app.ActivityCompat",
            )
        return checkForClass(owner, checkClasses, currentClass, superClasses)
    }

    /**
     * The listed widgets all extend TextView, so a match lets setText and setHint go to the
     * helper's TextView overloads; any other owner gets a generated proxy instead.
     */
    private fun isCallFromTextView(owner: String, currentClass: String = this.currentClass, superClasses: List<String> = this.superClasses): Boolean {
        val checkClasses = listOf("android.widget.TextView",
            "android.widget.Button",
            "android.widget.CheckedTextView",
            "android.widget.Chronometer",
            "android.widget.DigitalClock",
            "android.widget.EditText",
            "android.widget.TextClock",
            "android.widget.AutoCompleteTextView",
            "android.widget.CheckBox",
            "android.widget.CompoundButton",
            "android.inputmethodservice.ExtractEditText",
            "android.widget.MultiAutoCompleteTextView",
            "android.widget.RadioButton",
            "android.widget.Switch",
            "android.widget.ToggleButton")
        return checkForClass(owner, checkClasses, currentClass, superClasses)
    }

    /**
     * Compose's top-level stringResource functions compile into this file class, so the owner is
     * its internal name with the Kt suffix.
     */
    private fun isCallFromJetpackComposeStringResources(owner : String): Boolean{
        return checkForClass(owner, listOf("androidx.compose.ui.res.StringResources_androidKt"))
    }

    /**
     * Matches the two Toolbar classes by owner name or through the current class's superclasses.
     * setTitle and setSubtitle on other owners fall through to the later branches.
     */
    private fun isCallFromActionBarOrSupportActionBar(owner: String): Boolean{
        return checkForClass(owner, listOf("android.widget.Toolbar", "androidx.appcompat.widget.Toolbar"))
    }

    /**
     * This only records the flag, and the annotation still reaches targetWriter, so the marker
     * stays in the output class.
     */
    override fun visitAnnotation(descriptor: String?, visible: Boolean): AnnotationVisitor {
        if(signatureNoSydalio == descriptor){
            ALLog.debug("$logPrefix @NoSydalio found for method: $methodName")
            noSydalioFound = true
        }
        return super.visitAnnotation(descriptor, visible)
    }

    /**
     * Every local-variable instruction is recorded, including stores and primitive loads, and the
     * list grows for the whole method. Its last entries are therefore the slots touched most
     * recently before any given call.
     */
    override fun visitVarInsn(opcode: Int, varIndex: Int) {
        ALLog.debug("$logPrefix visitVarInsn: $opcode, $varIndex")
        localStack.add(varIndex)
        super.visitVarInsn(opcode, varIndex)
    }

    /**
     * Picks a replacement name, descriptor and owner for recognised calls, emits exactly one call
     * to targetWriter, then may append the setupNavController sequence. Branches are tried in
     * order and the first whose name and descriptor test passes wins, even when its owner test
     * then fails and leaves the call unchanged.
     */
    override fun visitMethodInsn(
        opcode: Int,
        owner: String?,
        name: String?,
        descriptor: String?,
        isInterface: Boolean
    ) {


        // A method annotated with @NoSydalio passes every call through untouched. ASM reports
        // method annotations before any instruction, so the flag is already set when the first
        // call is visited.
        if(noSydalioFound){
            // The original call is forwarded as visited, and the setupNavController addition below
            // is skipped as well.
            targetWriter.visitMethodInsn(opcode, owner, name, descriptor, isInterface)
            return
        }else{
            ALLog.debug("$logPrefix methodVisitor: $opcode $owner, $name, $descriptor, $isInterface")

            // These start equal to the original call. Any branch that changes newName or
            // newDescriptor marks the call for rewriting further down.
            var newOpcode = opcode
            var newName = name
            var newDescriptor = descriptor
            // Stays null unless a proxy method is chosen; later code fills it with the helper
            // class or the original owner.
            var newOwner: String? = null
            var newIsInterface = isInterface

            // Calls with a null owner, name or descriptor skip every branch and are emitted as
            // visited.
            if(owner != null && name != null && descriptor != null && descriptor != sydalioPluginOwner){

                // For getString(int) on a Context, the stack holds the context and then the id.
                // The static getStringNoDefaultValue(Object, int) consumes those same two values,
                // so no instructions need to move.
                if(name == methodGetString && isCorrectSignature(descriptor, listOf(signatureGetString, signatureGetStringWithArgs))){
                    when {
                        isCallFromContext(owner) -> {
                            if (descriptor == "(I)Ljava/lang/String;") {
                                //Getting the string supplied from calling context instead of the default one
                                newName = "getStringNoDefaultValue"
                                newDescriptor = "(Ljava/lang/Object;I)Ljava/lang/String;"
                            }
                            if (descriptor == "(I[Ljava/lang/Object;)Ljava/lang/String;") {
                                //Getting the string supplied from calling context instead of the default one
                                newName = "getStringNoDefaultValue"
                                newDescriptor = "(Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/String;"
                            }
                        }
                        // Reached only when the owner is not Context-like; the TypedArray receiver
                        // becomes the first argument of getStringTypedArray.
                        isCallFromTypedArray(owner) -> {
                            newName = "getStringTypedArray"
                            newDescriptor = "(Landroid/content/res/TypedArray;I)Ljava/lang/String;"
                        }
                        else -> {
                            //Getting the type of the calling context
                            val classData = classContext.loadClassData(owner.replace("/","."))
                            // The owner's data is loaded by dotted name, and a null result leaves
                            // the call as it is. Otherwise the loaded className and superClasses
                            // stand in for the current class's in the same Context and TypedArray
                            // checks.
                            if (classData != null) {
                                ALLog.debug("$owner superclasses: ${classData.superClasses}")
                                if (isCallFromContext(owner, classData.className, classData.superClasses)){

                                    if (descriptor == "(I)Ljava/lang/String;") {
                                        //Getting the string supplied from calling context instead of the default one
                                        newName = "getStringNoDefaultValue"
                                        newDescriptor = "(Ljava/lang/Object;I)Ljava/lang/String;"
                                    }
                                    if (descriptor == "(I[Ljava/lang/Object;)Ljava/lang/String;") {
                                        //Getting the string supplied from calling context instead of the default one
                                        newName = "getStringNoDefaultValue"
                                        newDescriptor = "(Ljava/lang/Object;I[Ljava/lang/Object;)Ljava/lang/String;"
                                    }
                                }else if(isCallFromTypedArray(owner, classData.className, classData.superClasses)){
                                    newName = "getStringTypedArray"
                                    newDescriptor = "(Landroid/content/res/TypedArray;I)Ljava/lang/String;"
                                }
                            }
                            // The name is still getString here, so the call is emitted unchanged
                            // as an ordinary method of its owner.
                            if (newName == name){
                                ALLog.debug("$logPrefix is custom getString.")
                            }
                        }
                    }
                }else if(name == methodGetQuantityString && isCorrectSignature(descriptor, listOf(signatureGetQuantityString, signatureGetQuantityStringArgs))){
                    // newName is set whenever the owner is Context-like, but the descriptor
                    // changes only for the two exact forms. The receiver is prepended before the
                    // id and the quantity, and any format arguments stay last.
                    if(isCallFromContext(owner)) {
                        newName = "getQuantityStringNoDefaultValue"
                        if (descriptor == "(II)Ljava/lang/String;") {
                            newDescriptor = "(Ljava/lang/Object;II)Ljava/lang/String;"
                        } else if (descriptor == "(II[Ljava/lang/Object;)Ljava/lang/String;") {
                            newDescriptor = "(Ljava/lang/Object;II[Ljava/lang/Object;)Ljava/lang/String;"
                        }
                    }
                }else if(name == methodGetStringArray && descriptor == signatureGetStringArray){
                    // The name stays getStringArray, so only the Object receiver prepended to the
                    // descriptor triggers the rewrite.
                    if(isCallFromContext(owner)) {
                        newName = "getStringArray"
                        newDescriptor = "(Ljava/lang/Object;I)[Ljava/lang/String;"
                    }
                }else if(name == methodStringArrayResource && descriptor == signatureStringArrayResource){
                    // Has no owner check, so any stringArrayResource(int, Composer, int) call is
                    // redirected. The call is already static and the Composer is widened to
                    // Object, so the stack stays as it was.
                    newName = "getStringArrayCompose"
                    newDescriptor = "(ILjava/lang/Object;I)[Ljava/lang/String;"
                }else if(name == methodStringResource && isCorrectSignature(descriptor, listOf(signatureStringResource, signatureStringResourceArgs))){
                    // Only the Compose file class owner qualifies. The id, any format arguments,
                    // the Composer (as Object) and the trailing int keep their order, and no
                    // receiver is added.
                    if(isCallFromJetpackComposeStringResources(owner)) {
                        newName = "getStringCompose"
                        if (descriptor == signatureStringResource) {
                            newDescriptor = "(ILjava/lang/Object;I)Ljava/lang/String;"
                        } else if (descriptor == signatureStringResourceArgs) {
                            newDescriptor = "(I[Ljava/lang/Object;Ljava/lang/Object;I)Ljava/lang/String;"
                        }
                    }
                }else if(isCallFromActivity(owner) && ((name == methodSetActionBar && descriptor == signatureSetActionBar) || name == methodSetSupportActionBar && descriptor == signatureSetSupportActionBar)){
                    newName = "setActionBar"
                    newDescriptor = "(Ljava/lang/Object;Ljava/lang/Object;)V"
                }else if(isCallFromActionBarOrSupportActionBar(owner) && (name == methodSetTitleActionBar || name == methodSetSubTitleActionBar)){
                    // setTitle or setSubtitle with any other descriptor, such as a CharSequence,
                    // leaves newName unchanged, so the call stays as is.
                    if(name == methodSetTitleActionBar && descriptor == signatureSetTitleActionBar){
                        newName = "setActionBarTitle"
                        newDescriptor = "(Ljava/lang/Object;I)V"
                    }else if(name == methodSetSubTitleActionBar && descriptor == signatureSetSubTitleActionBar){
                        newName = "setActionBarSubTitle"
                        newDescriptor = "(Ljava/lang/Object;I)V"
                    }
                }else if(isCallFromActivity(owner)&& name == methodSetTitleActivity && descriptor == signatureSetTitleActivity){
                    newName = "setActivityTitle"
                    newDescriptor = "(Ljava/lang/Object;I)V"
                }else if(name == methodSetPositiveButton){

                    // The dialog builder branches select by descriptor alone, with no owner check,
                    // and the return type shows which builder class is meant. The name is kept, so
                    // only the descriptor, with the builder prepended, triggers the static call.
                    // For example, setPositiveButton(int, listener) on an AppCompat builder
                    // becomes setPositiveButton(builder, int, listener).
                    when(descriptor){
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;" -> {
                            newName = "setPositiveButton"
                            newDescriptor = "(Landroidx/appcompat/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;" -> {
                            newName = "setPositiveButton"
                            newDescriptor = "(Landroid/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;" -> {
                            newName = "setPositiveButton"
                            newDescriptor = "(Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;"
                        }
                    }
                }else if(name == methodSetNegativeButton){
                    // Uses the same scheme as setPositiveButton for three builder classes. Each
                    // new descriptor still returns the builder, so chained calls keep finding it
                    // on the stack.
                    when(descriptor){
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;" -> {
                            newName = "setNegativeButton"
                            newDescriptor = "(Landroidx/appcompat/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;" -> {
                            newName = "setNegativeButton"
                            newDescriptor = "(Landroid/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;" -> {
                            newName = "setNegativeButton"
                            newDescriptor = "(Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;"
                        }
                    }
                }else if(name == methodSetNeutralButton){
                    // Uses the same mapping again for the neutral button. Any other descriptor,
                    // such as a CharSequence label, is left unchanged.
                    when(descriptor){
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;" -> {
                            newName = "setNeutralButton"
                            newDescriptor = "(Landroidx/appcompat/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroidx/appcompat/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;" -> {
                            newName = "setNeutralButton"
                            newDescriptor = "(Landroid/app/AlertDialog\$Builder;ILandroid/content/DialogInterface\$OnClickListener;)Landroid/app/AlertDialog\$Builder;"
                        }
                        "(ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;" -> {
                            newName = "setNeutralButton"
                            newDescriptor = "(Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;ILandroid/content/DialogInterface\$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;"
                        }
                    }
                }else if(name == methodSetTitle){
                    // setTitle reaches this branch only after the Toolbar and Activity branches
                    // rejected it. Here an int title on each of the three dialog builders gets the
                    // builder as its first argument.
                    when(descriptor){
                        "(I)Landroidx/appcompat/app/AlertDialog\$Builder;" -> {
                            newName = "setTitle"
                            newDescriptor = "(Landroidx/appcompat/app/AlertDialog\$Builder;I)Landroidx/appcompat/app/AlertDialog\$Builder;"
                        }
                        "(I)Landroid/app/AlertDialog\$Builder;" -> {
                            newName = "setTitle"
                            newDescriptor = "(Landroid/app/AlertDialog\$Builder;I)Landroid/app/AlertDialog\$Builder;"
                        }
                        "(I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;" -> {
                            newName = "setTitle"
                            newDescriptor = "(Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;"
                        }
                    }
                }else if(name == methodSetMessage){
                    // The message branch follows the title mapping exactly, with one case per
                    // builder class.
                    when(descriptor){
                        "(I)Landroidx/appcompat/app/AlertDialog\$Builder;" -> {
                            newName = "setMessage"
                            newDescriptor = "(Landroidx/appcompat/app/AlertDialog\$Builder;I)Landroidx/appcompat/app/AlertDialog\$Builder;"
                        }
                        "(I)Landroid/app/AlertDialog\$Builder;" -> {
                            newName = "setMessage"
                            newDescriptor = "(Landroid/app/AlertDialog\$Builder;I)Landroid/app/AlertDialog\$Builder;"

                        }
                        "(I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;" -> {
                            newName = "setMessage"
                            newDescriptor = "(Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;"
                        }
                    }
                } else if(name == methodSetHint && descriptor == "(I)V"){
                    // TextView owners go to the helper's shared setHint(TextView, int). Any other
                    // owner has no known static target, so the connector is asked for a SET_HINT
                    // proxy whose name comes back from addProxyMethod and which lives in the
                    // connector's class. For owner com/app/HintView the new call has descriptor
                    // (Lcom/app/HintView;I)V on that class.
                    if(isCallFromTextView(owner)){
                        newName = "setHint"
                        newDescriptor = "(Landroid/widget/TextView;I)V"
                    }else{
                        val proxyMethod = classAndMethodVisitorConnector.addProxyMethod(owner, ProxyMethodType.SET_HINT)
                        newName = proxyMethod.proxyMethodName
                        newDescriptor = "(L$owner;I)V"
                        newOwner = classAndMethodVisitorConnector.className
                        ALLog.debug("setHint(I) added proxy method: $newName for owner: $owner")
                    }
                }else if(name == methodSetText){
                    // Two setText forms are handled, (int) and (int, BufferType), and each has its
                    // own proxy type for owners that are not known TextViews.
                    if(descriptor == "(I)V"){
                        if(isCallFromTextView(owner)) {
                            newName = "setText"
                            newDescriptor = "(Landroid/widget/TextView;I)V"
                        }else{
                            val proxyMethod = classAndMethodVisitorConnector.addProxyMethod(owner, ProxyMethodType.SET_TEXT)
                            newName = proxyMethod.proxyMethodName
                            newDescriptor = "(L$owner;I)V"
                            newOwner = classAndMethodVisitorConnector.className
                            ALLog.debug("setText(I) added proxy method: $newName for owner: $owner")
                        }
                    }else if(descriptor == "(ILandroid/widget/TextView\$BufferType;)V"){
                        if(isCallFromTextView(owner)){
                            newName = "setText"
                            newDescriptor = "(Landroid/widget/TextView;ILandroid/widget/TextView\$BufferType;)V"
                        }else{
                            // The proxy descriptor keeps the BufferType after the id, in the same
                            // order the values were pushed.
                            val proxyMethod = classAndMethodVisitorConnector.addProxyMethod(owner, ProxyMethodType.SET_TEXT_BUFFER)
                            newName = proxyMethod.proxyMethodName
                            newDescriptor = "(L$owner;ILandroid/widget/TextView\$BufferType;)V"
                            newOwner = classAndMethodVisitorConnector.className
                            ALLog.debug("setText(I;Buffer) added proxy method: $newName for owner: $owner")
                        }
                    }
                } else if(name == methodGetMenuInflater && descriptor == "()Landroid/view/MenuInflater;"){
                    // Activities are matched through the class hierarchy, but the two PopupMenu
                    // classes only by exact owner name, so a subclass of PopupMenu is not
                    // redirected.
                    if(isCallFromActivity(owner)){
                        newName = "getMenuInflater"
                        newDescriptor = "(Landroid/app/Activity;)Landroid/view/MenuInflater;"
                    }else if(owner == "android/widget/PopupMenu"){
                        newName = "getMenuInflater"
                        newDescriptor = "(Landroid/widget/PopupMenu;)Landroid/view/MenuInflater;"
                    }else if(owner == "androidx/appcompat/widget/PopupMenu"){
                        newName = "getMenuInflater"
                        newDescriptor = "(Landroidx/appcompat/widget/PopupMenu;)Landroid/view/MenuInflater;"
                    }
                } else if(name == methodAddPreferencesFromResource && descriptor == "(I)V"){
                    // The compat fragment is tried first, and an owner that matches neither
                    // fragment keeps its original call.
                    when{
                        isCallFromPreferenceFragmentCompat(owner) -> {
                            newName = "addPreferencesFromResource"
                            newDescriptor = "(Landroidx/preference/PreferenceFragmentCompat;I)V"
                        }
                        isCallFromPreferenceFragment(owner) -> {
                            newName = "addPreferencesFromResource"
                            newDescriptor = "(Landroid/preference/PreferenceFragment;I)V"
                        }
                    }

                }else if(name == methodSetPreferencesFromResource && descriptor == "(ILjava/lang/String;)V"){
                    // Only the compat fragment's overload is handled; the String key follows the
                    // id in the new descriptor, in push order.
                    if(isCallFromPreferenceFragmentCompat(owner)) {
                        newName = "setPreferencesFromResource"
                        newDescriptor = "(Landroidx/preference/PreferenceFragmentCompat;ILjava/lang/String;)V"
                    }
                }else if(name == "inflateMenu" && descriptor == "(I)V" && owner == "com/google/android/material/navigation/NavigationView"){
                    // Matched by exact owner only; the NavigationView receiver becomes the first
                    // argument.
                    newName = "inflateMenu"
                    newDescriptor = "(Lcom/google/android/material/navigation/NavigationView;I)V"
                }
            }

            // Every rewrite becomes a static call because the receiver is now an ordinary first
            // argument. isInterface is cleared because the target is a class method.
            if(newName != name || newDescriptor != descriptor){
                ALLog.debug("$logPrefix modifying... $name -> $newName")
                newOpcode = Opcodes.INVOKESTATIC
                // A proxy owner chosen above is kept; otherwise the helper class is the target.
                if(newOwner == null) newOwner = sydalioPluginOwner
                newIsInterface = false
            }
            // An unchanged call keeps its own owner, so its opcode, owner, name, descriptor and
            // interface flag all pass through as visited.
            if(newOwner == null) newOwner = owner
            targetWriter.visitMethodInsn(newOpcode, newOwner, newName, newDescriptor, newIsInterface)

            // Runs after the original call has been emitted, so the added instructions follow it.
            // Both the plain name and the Kotlin $default bridge are matched. size > 1 guarantees
            // that the two indices read by the last two cases exist, and the three-argument case
            // checks for a third itself.
            if((name == methodSetupActionBarWithNavController || name == "$methodSetupActionBarWithNavController\$default") && localStack.size > 1) {

                // Both start at slot 0, but every branch below overwrites them before use.
                var navVar = 0
                var activityVar = 0
                when(descriptor){
                    "(Landroidx/appcompat/app/AppCompatActivity;Landroidx/navigation/NavController;Landroidx/navigation/ui/AppBarConfiguration;)V" -> {
                        ALLog.debug("$logPrefix adding... $methodSetupActionBarWithNavController (AppCompatActivity,NavController,AppBarConfiguration)")

                        // Three-argument form: the last three recorded loads are taken as
                        // activity, NavController and AppBarConfiguration. For example, loads of
                        // slots [0, 1, 2] give activityVar = 0 and navVar = 1. With fewer than three
                        // recorded loads the call is left without the extra call.
                        if (localStack.size < 3) return
                        navVar = localStack[localStack.size - 2]
                        activityVar = localStack[localStack.size - 3]
                    }
                    "(Landroidx/appcompat/app/AppCompatActivity;Landroidx/navigation/NavController;Landroidx/navigation/ui/AppBarConfiguration;ILjava/lang/Object;)V" -> {
                        // static AppBarConfiguration $default
                        ALLog.debug("$logPrefix adding... $methodSetupActionBarWithNavController (AppCompatActivity,NavController)")

                        // The $default form takes an extra int mask and Object after the
                        // configuration. Here the last two recorded loads are taken as activity
                        // and NavController. For example, [.., 0, 1] gives activityVar = 0 and navVar
                        // = 1.
                        navVar = localStack[localStack.size - 1]
                        activityVar = localStack[localStack.size - 2]
                    }
                    else -> {
                        ALLog.debug("$logPrefix adding... $methodSetupActionBarWithNavController")

                        // Any other descriptor, such as the two-argument form (activity,
                        // NavController), takes the activity from the second-to-last load and the
                        // NavController from the last load.
                        navVar = localStack[localStack.size - 1]
                        activityVar = localStack[localStack.size - 2]
                    }
                }
                // The activity slot is reloaded and cast so that it matches the helper's
                // AppCompatActivity parameter, and then the NavController slot is loaded.
                targetWriter.visitVarInsn(Opcodes.ALOAD, activityVar)
                targetWriter.visitTypeInsn(Opcodes.CHECKCAST, "androidx/appcompat/app/AppCompatActivity")
                targetWriter.visitVarInsn(Opcodes.ALOAD, navVar) // navController
                // The static helper consumes both loaded values. The setup call returns void, so
                // the stack is left as it was after that call.
                targetWriter.visitMethodInsn(
                    Opcodes.INVOKESTATIC,
                    sydalioPluginOwner,
                    "setupNavController",
                    "(Landroidx/appcompat/app/AppCompatActivity;Ljava/lang/Object;)V",
                    false /* is interface */
                )
            }
        }
    }

}
