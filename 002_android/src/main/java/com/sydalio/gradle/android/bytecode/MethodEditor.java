/*
 * Rewrites method call sites inside one class's bytecode with javassist so that string, menu,
 * dialog, title and preference calls go through com.sydalio.android.Sydalio instead of, or in
 * addition to, the original call. javassist hands each call site to edit(MethodCall). edit matches
 * the call by target class name, method name and JVM descriptor, and only the first matching
 * branch applies. That branch passes a source snippet to replaceMethod, which sets the modified
 * flag that the caller reads afterwards through hasBeenModified. The shared pool lets the type
 * checks at the bottom resolve class hierarchies, and superMethodName lets some checks react to
 * the name of the method being edited.
 */
package com.sydalio.gradle.android.bytecode;

import com.sydalio.annotation.NoSydalio;
import com.sydalio.gradle.android.ALLog;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Instances carry per-pass state: modified is only ever set to true and never cleared, so a fresh
 * editor is needed for each pass whose result should be reported separately.
 */
public class MethodEditor extends ExprEditor {

    /**
     * Only read here for log messages, through getSimpleName and getName.
     */
    CtClass ctClass;
    /**
     * Normalized with the same helper that edit applies to each call's method name, so the name
     * comparisons in the *AndNotOverriding checks and in isAttachToBaseContext compare values
     * prepared the same way. The constructor always overwrites the empty initial value.
     */
    String superMethodName = "";
    /**
     * Becomes true as soon as any call is handed to replaceMethod, even if that replacement then
     * fails to compile.
     */
    boolean modified = false;
    /**
     * Passed to every ALBytecodeUtil type check so that class names can be resolved against their
     * hierarchy instead of being matched as plain strings.
     */
    ClassPool pool;

    public MethodEditor(CtClass ctClass, ClassPool pool,String superMethodName){
        this.ctClass = ctClass;
        this.superMethodName = ALBytecodeUtil.getCorrectClassName(superMethodName);
        this.pool = pool;
    }

    /**
     * Branch order matters because the first match wins. For example, getString with descriptor
     * (I)Ljava/lang/String; on a Context subclass takes the getStringNoDefaultValue branch, and
     * the same call on a TypedArray only reaches the later TypedArray branch because that class
     * fails the Context, Resources and Fragment checks. In the snippets, $0 is the call target, $1
     * and $2 are its arguments, $$ is all of its arguments, $_ receives the result, and
     * $proceed($$) performs the original call.
     */
    public void edit(MethodCall m) throws CannotCompileException{
        // Only the method name is normalized. className stays in the dotted form javassist reports
        // and is compared against dotted names such as android.content.res.Resources.
        String methodName = ALBytecodeUtil.getCorrectClassName(m.getMethodName());
        // A JVM descriptor. For example, (I)V is one int parameter with a void return, and the
        // check methods compare against these exact strings.
        String signature = m.getSignature();
        String className = m.getClassName();
        ALLog.debug("");
        ALLog.debug("+++ Method: "+methodName+"; SuperMethod: "+superMethodName+" class: "+className+" ctClass: "+this.ctClass.getSimpleName());
        ALLog.debug(signature);
        // A call whose target method carries NoSydalio is left as it is. If javassist cannot
        // resolve the method, the exception is swallowed and the call still goes through the
        // checks below.
        try {
            // getMethod has to resolve the callee through the class pool, so this is where a
            // NotFoundException can come from.
            if(m.getMethod().hasAnnotation(NoSydalio.class)) {
                ALLog.debug("NoSydalio annotation found, skipping");
                return;
            }
        }
        catch (NotFoundException jnf){
            //do nothing ignore exceptions like that
        }
        // Calls into SydalioTransformer are never rewritten, whatever their name or signature.
        boolean isSydalioCall = className.equals("com.sydalio.android.SydalioTransformer");
        if (isSydalioCall) {
            //do nothing
        } else {
            // Logging only, but each of the four checks consults the pool, so they do real type
            // lookups even when debug output is off.
            ALLog.debug(String.format("isCallFromActivity: %b; isCallFromFragment: %b; isCallFromContext %b; isCallFromAlertDialogBuilder %b",
                isCallFromActivity(className), isCallFromFragment(className), isCallFromContext(className), isCallFromAlertDialogBuilder(className)));
            // The original call still runs first. Afterwards Sydalio receives the fragment, the
            // resource id and the fragment's preference screen, so it sees the preferences the
            // call just added.
            if ((isAddPreferencesFromResource(methodName,signature) || isSetPreferencesFromResources(methodName,signature)) && isCallFromPreferenceFragment(className)){
                ALLog.debug("-> PreferenceFragment");
                ALLog.info("ALTransformation -> "+className+".addPreferencesFromResource() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "$_ = $proceed($$); com.sydalio.android.Sydalio.localizePreferences($0,$1,$0.getPreferenceScreen());");
            } else if (isInflateAndNotOverriding(methodName, superMethodName, signature) && isCallFromMenuInflater(className)) {
                ALLog.debug("-> MenuInflater");
                ALLog.info("ALTransformation -> "+className+".inflate() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "$proceed($$);com.sydalio.android.Sydalio.localizeMenu($0, $1, $2);");
            } else if (isInflateAndNotOverriding(methodName, superMethodName, signature) && isCallFromPopupMenu(className)) {
                ALLog.debug("-> PopMenu.inflate");
                ALLog.info("ALTransformation -> "+className+".inflate() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "$proceed($$);com.sydalio.android.Sydalio.localizeMenu($0, $1, $0.getMenu());");
            } else if (isGetMenuInflater(methodName, signature) && isCallFromActivity(className)) {
                ALLog.debug("-> getMenuInflater");
                ALLog.info("ALTransformation -> "+className+".getMenuInflater() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "$_ = com.sydalio.android.Sydalio.getMenuInflater($0, $proceed($$));");
            } else if(isSetTextAndNotOverriding(methodName, superMethodName, signature) && isCallFromTextView(className)){
                ALLog.debug("-> TextView");
                ALLog.info("ALTransformation -> "+className+".setText() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "com.sydalio.android.Sydalio.setText($0, $$);");
            } else if (isSetHintAndNotOverriding(methodName, superMethodName, signature) && isCallFromTextView(className)){
                ALLog.debug("-> TextView");
                ALLog.info("ALTransformation -> "+className+".setHint() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "com.sydalio.android.Sydalio.setHint($0, $$);");
            } else if (isSetTitleDialog(methodName, signature) && isCallFromAlertDialogBuilder(className)) {
                ALLog.debug("-> AlertDialog.Builder");
                ALLog.info("ALTransformation -> "+className+".setTitle() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.setTitle($0, $$); }");
            } else if (isSetMessage(methodName, signature) && isCallFromAlertDialogBuilder(className)) {
                ALLog.debug("-> AlertDialog.Builder");
                ALLog.info("ALTransformation -> "+className+".setMessage() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.setMessage($0, $$); }");
            } else if (isSetPositiveButton(methodName, signature) && isCallFromAlertDialogBuilder(className)) {
                ALLog.debug("-> AlertDialog.Builder");
                ALLog.info("ALTransformation -> "+className+".setPositiveButton() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.setPositiveButton($0, $$); }");
            } else if (isSetNegativeButton(methodName, signature) && isCallFromAlertDialogBuilder(className)) {
                ALLog.debug("-> AlertDialog.Builder");
                ALLog.info("ALTransformation -> "+className+".setNegativeButton() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.setNegativeButton($0, $$); }");
            } else if (isSetNeutralButton(methodName, signature) && isCallFromAlertDialogBuilder(className)) {
                ALLog.debug("-> AlertDialog.Builder");
                ALLog.info("ALTransformation -> "+className+".setNeutralButton() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.setNeutralButton($0, $$); }");
            } else if(isGetString(methodName,signature) && (isCallFromContext(className) || isCallFromResources(className) || isCallFromFragment(className))){
                ALLog.info("ALTransformation -> "+className+".getString() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{  $_ = com.sydalio.android.Sydalio.getStringNoDefaultValue($0, $$); }");
            } else if(isGetQuantityString(methodName,signature) && (isCallFromContext(className) || isCallFromResources(className) || isCallFromFragment(className))){
                ALLog.info("ALTransformation -> "+className+".getQuantityString() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{ $_ = com.sydalio.android.Sydalio.getQuantityStringNoDefaultValue($0, $$); }");
            } else if(isGetStringArray(methodName,signature) && (isCallFromContext(className) || isCallFromResources(className) || isCallFromFragment(className))){
                ALLog.info("ALTransformation -> "+className+".getStringArray() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{ $_ = com.sydalio.android.Sydalio.getStringArray($0, $$); }");
            } else if(isGetString(methodName,signature) && isCallFromTypedArray(className)){
                ALLog.info("ALTransformation -> "+className+".getString() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{   int sydalioId221 = $0.getResourceId($1, -1);" +
                        "   $_ = (sydalioId221 == -1)" +
                        "       ? com.sydalio.android.Sydalio.getString($0.getString($$), \"\")" +
                        "       : com.sydalio.android.Sydalio.getString($0.getResources().getResourceEntryName(sydalioId221), \"\");}");
            } else if(isAttachToBaseContext(methodName, superMethodName, signature) && isCallFromActivity(className)){
                ALLog.info("ALTransformation -> "+className+".attachBaseContext(context) routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "{   super.attachBaseContext(com.sydalio.android.Sydalio.wrap($1)); }");
            } else if(isCallFromJetpackComposeStringResources(className) && "stringResource".equals(methodName)){
                ALLog.info("ALTransformation -> "+className+".stringResource() routed in Method: "+methodName+" Class: "+ctClass.getName() + " MethodSignature: " + signature);
                if("(ILandroidx/compose/runtime/Composer;I)Ljava/lang/String;".equals(signature)){
                    // without args
                    ALLog.info("without args");
                    replaceMethod(m, "{String sydalioValue = com.sydalio.android.Sydalio.getStringCompose($1); $_ = (sydalioValue == null)? $proceed($$) : sydalioValue;}");
                } else if("(I[Ljava/lang/Object;Landroidx/compose/runtime/Composer;I)Ljava/lang/String;".equals(signature)){
                    // with args
                    ALLog.info("with args");
                    replaceMethod(m, "{String sydalioValue = com.sydalio.android.Sydalio.getStringCompose($1, $2); $_ = (sydalioValue == null)? $proceed($$) : sydalioValue;}");
                }
            } else if(isCallFromJetpackComposeStringResources(className) && isJetpackComposeStringArrayResource(methodName,signature)) {
                    ALLog.info("ALTransformation -> " + className + ".stringArrayResource() routed in Method: " + methodName + " Class: " + ctClass.getName() + " MethodSignature: " + signature);
                    replaceMethod(m, "{String[] sydalioValue = com.sydalio.android.Sydalio.getStringArrayCompose($1); $_ = (sydalioValue == null)? $proceed($$) : sydalioValue;}");
            } else if (isCallFromActivity(className) && (isSetSupportActionBar(methodName,signature) || isSetActionBar(methodName,signature))){
                ALLog.info("ALTransformation -> "+className+".isSet(Support)ActionBar() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "$proceed($$); com.sydalio.android.Sydalio.setActionBar($0, $1);");
            } else if (isCallFromActionBar(className) || isCallFromSupportActionBar(className)) {
                if (isSetTitleActionBar(methodName, signature)) {
                    ALLog.info("ALTransformation -> "+className+".setTitle() routed in Method: "+methodName+" Class: "+ctClass.getName());
                    // The original setTitle runs first, and the title argument is then passed to
                    // Sydalio.
                    replaceMethod(m, "$proceed($$);com.sydalio.android.Sydalio.setActionBarTitle($0, $1);");
                } else if(isSetSubtitleActionBar(methodName, signature)) {
                    ALLog.info("ALTransformation -> "+className+".setSubTitle() routed in Method: "+methodName+" Class: "+ctClass.getName());
                    // Unlike setTitle, the original setSubtitle call is not made here. Only
                    // Sydalio receives the value.
                    replaceMethod(m, "com.sydalio.android.Sydalio.setActionBarSubTitle($0, $1);");
                }
            } else if (isCallFromActivity(className) && isSetTitleActivity(methodName, signature)){
                ALLog.info("ALTransformation -> "+className+".setTitle() routed in Method: "+methodName+" Class: "+ctClass.getName());
                replaceMethod(m, "com.sydalio.android.Sydalio.setActivityTitle((Object)$0, $1);");
            }

        }
    }
    /**
     * The flag is set before replace runs, so a CannotCompileException still leaves the editor
     * marked as modified when the exception propagates.
     */
    private void replaceMethod(MethodCall m, String statement) throws CannotCompileException {
        modified = true;
        m.replace(statement);
    }

    /**
     * Only meaningful after javassist has run edit over every call site of this pass.
     */
    boolean hasBeenModified(){
        return modified;
    }

    /**
     * Accepts getString(int) and getString(int, Object...), the varargs form appearing as an
     * Object array in the descriptor.
     */
    private boolean isGetString(String methodName, String signature) {
        String signature1 = "(I)Ljava/lang/String;";
        String signature2 = "(I[Ljava/lang/Object;)Ljava/lang/String;";
        boolean correctSignature = signature1.equals(signature) || signature2.equals(signature);
        return "getString".equals(methodName) && correctSignature;
    }

    /**
     * Accepts the quantity and id forms, with and without format arguments.
     */
    private boolean isGetQuantityString(String methodName, String signature) {
        String signature1 = "(II)Ljava/lang/String;";
        String signature2 = "(II[Ljava/lang/Object;)Ljava/lang/String;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2);
        return "getQuantityString".equals(methodName) && correctSignature;
    }

    private boolean isGetStringArray(String methodName, String signature) {
        return "getStringArray".equals(methodName) && signature.equals("(I)[Ljava/lang/String;");
    }

    /**
     * Exact name match, so a subclass of Resources is not covered by this check.
     */
    private boolean isCallFromResources(String className) {
        return "android.content.res.Resources".equals(className);
    }

    /**
     * Exact owner class that the compose stringResource and stringArrayResource calls are checked
     * against.
     */
    private boolean isCallFromJetpackComposeStringResources(String className) {
        return "androidx.compose.ui.res.StringResources_androidKt".equals(className);
    }

    /**
     * Only the overload taking an id, a Composer and an int is matched.
     */
    private boolean isJetpackComposeStringArrayResource(String methodName, String signature) {
        return "stringArrayResource".equals(methodName) && signature.equals("(ILandroidx/compose/runtime/Composer;I)[Ljava/lang/String;");
    }

    /**
     * Despite the method name, this matches the androidx Toolbar class.
     */
    private boolean isCallFromSupportActionBar(String className) {
        return "androidx.appcompat.widget.Toolbar".equals(className);
    }

    /**
     * Matches the platform Toolbar class by exact name.
     */
    private boolean isCallFromActionBar(String className) {
        return "android.widget.Toolbar".equals(className);
    }

    private boolean isOnCreateView(String methodName) {
        return "onCreateView".equals(methodName);
    }

    private boolean isOnCreateViewHolder(String methodName) {
        return "onCreateViewHolder".equals(methodName);
    }

    /**
     * True only for setContentView calls when superMethodName is some other name.
     */
    private boolean isSetContentViewAndNotOverriding(String methodName, String superMethodName) {
        return "setContentView".equals(methodName) && !"setContentView".equals(superMethodName);
    }

    /**
     * Only addPreferencesFromResource(int) returning void is matched.
     */
    private boolean isAddPreferencesFromResource(String methodName, String signature) {
        return "addPreferencesFromResource".equals(methodName) && signature.equals("(I)V");
    }

    /**
     * Only setPreferencesFromResource(int, String) returning void is matched.
     */
    private boolean isSetPreferencesFromResources(String methodName, String signature) {
        return "setPreferencesFromResource".equals(methodName) && signature.equals("(ILjava/lang/String;)V");
    }

    /**
     * Matches the MenuInflater form inflate(int, Menu) and the PopupMenu form inflate(int).
     */
    private boolean isInflateAndNotOverriding(String methodName, String superMethodName, String signature) {
        // A call is rejected whenever superMethodName is also inflate, whatever its descriptor.
        return "inflate".equals(methodName) && !"inflate".equals(superMethodName) && (signature.equals("(ILandroid/view/Menu;)V") || signature.equals("(I)V"));
    }

    /**
     * Only the no-argument form returning a MenuInflater is matched.
     */
    private boolean isGetMenuInflater(String methodName, String signature) {
        return "getMenuInflater".equals(methodName) && signature.equals("()Landroid/view/MenuInflater;");
    }

    /**
     * Only the overload taking the androidx Toolbar is matched.
     */
    private boolean isSetSupportActionBar(String methodName, String signature) {
        return "setSupportActionBar".equals(methodName) && signature.equals("(Landroidx/appcompat/widget/Toolbar;)V");
    }

    /**
     * Only the overload taking the platform Toolbar is matched.
     */
    private boolean isSetActionBar(String methodName, String signature) {
        return "setActionBar".equals(methodName) && signature.equals("(Landroid/widget/Toolbar;)V");
    }

    /**
     * The same name and descriptors as the action-bar check. edit tells the two apart only by the
     * target class.
     */
    private boolean isSetTitleActivity(String methodName, String signature) {
        String signature1 = "(I)V";
        String signature2 = "(Ljava/lang/CharSequence;)V";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2);
        return "setTitle".equals(methodName) && correctSignature;
    }

    /**
     * Identical test to isSetTitleActivity; the toolbar class check in edit is what selects this
     * use.
     */
    private boolean isSetTitleActionBar(String methodName, String signature) {
        String signature1 = "(I)V";
        String signature2 = "(Ljava/lang/CharSequence;)V";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2);
        return "setTitle".equals(methodName) && correctSignature;
    }

    /**
     * Accepts setSubtitle(int) and setSubtitle(CharSequence).
     */
    private boolean isSetSubtitleActionBar(String methodName, String signature) {
        String signature1 = "(I)V";
        String signature2 = "(Ljava/lang/CharSequence;)V";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2);
        return "setSubtitle".equals(methodName) && correctSignature;
    }

    /**
     * The six descriptors are three builder return types times an int or CharSequence title. For
     * example, setTitle(int) on android.app.AlertDialog.Builder matches the fifth one.
     */
    private boolean isSetTitleDialog(String methodName, String signature) {
        String signature1 = "(I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature2 = "(Ljava/lang/CharSequence;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature3 = "(I)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature4 = "(Ljava/lang/CharSequence;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature5 = "(I)Landroid/app/AlertDialog$Builder;";
        String signature6 = "(Ljava/lang/CharSequence;)Landroid/app/AlertDialog$Builder;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4) || signature.equals(signature5) || signature.equals(signature6);
        return "setTitle".equals(methodName) && correctSignature;
    }

    /**
     * Same pattern as isSetTitleDialog, for setMessage.
     */
    private boolean isSetMessage(String methodName, String signature) {
        String signature1 = "(I)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature2 = "(Ljava/lang/CharSequence;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature3 = "(I)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature4 = "(Ljava/lang/CharSequence;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature5 = "(I)Landroid/app/AlertDialog$Builder;";
        String signature6 = "(Ljava/lang/CharSequence;)Landroid/app/AlertDialog$Builder;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4) || signature.equals(signature5) || signature.equals(signature6);
        return "setMessage".equals(methodName) && correctSignature;
    }

    /**
     * The six descriptors are an int or CharSequence label plus a click listener, for each of the
     * three builder types.
     */
    private boolean isSetNeutralButton(String methodName, String signature) {
        String signature1 = "(ILandroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature2 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature3 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature4 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature5 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        String signature6 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4) || signature.equals(signature5) || signature.equals(signature6);
        return "setNeutralButton".equals(methodName) && correctSignature;
    }

    /**
     * Same six shapes as isSetNeutralButton, for the positive button.
     */
    private boolean isSetPositiveButton(String methodName, String signature) {
        String signature1 = "(ILandroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature2 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature3 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature4 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature5 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        String signature6 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4) || signature.equals(signature5) || signature.equals(signature6);
        return "setPositiveButton".equals(methodName) && correctSignature;
    }

    /**
     * Same six shapes as isSetNeutralButton, for the negative button.
     */
    private boolean isSetNegativeButton(String methodName, String signature) {
        String signature1 = "(ILandroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature2 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Lcom/google/android/material/dialog/MaterialAlertDialogBuilder;";
        String signature3 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature4 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroidx/appcompat/app/AlertDialog$Builder;";
        String signature5 = "(ILandroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        String signature6 = "(Ljava/lang/CharSequence;Landroid/content/DialogInterface$OnClickListener;)Landroid/app/AlertDialog$Builder;";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4) || signature.equals(signature5) || signature.equals(signature6);
        return "setNegativeButton".equals(methodName) && correctSignature;
    }

    /**
     * Covers setText with a CharSequence or an int id, each with or without a BufferType.
     */
    private boolean isSetTextAndNotOverriding(String methodName, String superMethodName, String signature) {
        String signature1 = "(Ljava/lang/CharSequence;)V";
        String signature2 = "(I)V";
        String signature3 = "(Ljava/lang/CharSequence;Landroid/widget/TextView$BufferType;)V";
        String signature4 = "(ILandroid/widget/TextView$BufferType;)V";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2) || signature.equals(signature3) || signature.equals(signature4);
        return "setText".equals(methodName) && !"setText".equals(superMethodName) && correctSignature;
    }

    /**
     * Only the single-argument CharSequence and int forms are accepted.
     */
    private boolean isSetHintAndNotOverriding(String methodName, String superMethodName, String signature) {
        String signature1 = "(Ljava/lang/CharSequence;)V";
        String signature2 = "(I)V";
        boolean correctSignature = signature.equals(signature1) || signature.equals(signature2);
        return "setHint".equals(methodName) && !"setHint".equals(superMethodName) && correctSignature;
    }

    private boolean isCallFromDataBindingUtil(String className) {
        return "android.databinding.DataBindingUtil".equals(className);
    }

    /**
     * Requires the descriptor to be exactly one Context parameter with a void return.
     */
    private boolean isAttachToBaseContext(String methodName, String superMethodName, String signature) {
        boolean isCorrectSignature = signature.equals("(Landroid/content/Context;)V");
        return "attachBaseContext".equals(methodName) && "attachBaseContext".equals(superMethodName) && isCorrectSignature;
    }


    ///////////////// check if inherited from special classes, using ClassPool and javassist /////////////////

    private boolean isReturnTypeView(MethodCall m) {
        // The return type comes from a helper that can yield null, and isView decides how a null
        // type is treated.
        return ALBytecodeUtil.isView(pool, ALBytecodeUtil.getMethodReturnTypeOrNull(m));
    }

    private boolean isCallFromTypedArray(String className) {
        // This check and the ones after it go through the pool, unlike the exact string
        // comparisons above, so they depend on the named class being resolvable there.
        return ALBytecodeUtil.isTypedArray(pool, className);
    }

    private boolean isReturnTypeViewHolder(MethodCall m) {
        // Passes the call's return type, or null from the helper, on to the RecyclerView holder
        // check.
        return ALBytecodeUtil.isRecyclerViewHolder(pool, ALBytecodeUtil.getMethodReturnTypeOrNull(m));
    }

    private boolean isCallFromTextView(String className) {
        // Hierarchy-based, so app subclasses of the text view type also take the setText and
        // setHint branches.
        return ALBytecodeUtil.isTextView(pool, className);
    }

    private boolean isCallFromContext(String className) {
        // Used by the getString, getQuantityString and getStringArray branches together with the
        // Resources and Fragment checks.
        return ALBytecodeUtil.isContext(pool, className);
    }

    private boolean isCallFromLayoutInflater(String className) {
        return ALBytecodeUtil.isLayoutInflater(pool, className);
    }

    private boolean isCallFromMenuInflater(String className) {
        return ALBytecodeUtil.isMenuInflater(pool, className);
    }

    private boolean isCallFromPopupMenu(String className) {
        return ALBytecodeUtil.isPopupMenu(pool, className);
    }

    private boolean isCallFromFragment(String className) {
        // Part of the same three-way test as isCallFromContext for the string lookup branches.
        return ALBytecodeUtil.isFragment(pool, className);
    }

    private boolean isCallFromActivity(String className) {
        // Gates getMenuInflater, attachBaseContext, action bar installation and activity titles.
        return ALBytecodeUtil.isActivity(pool, className);
    }

    private boolean isCallFromDialog(String className) {
        return ALBytecodeUtil.isDialog(pool, className);
    }

    private boolean isCallFromAlertDialogBuilder(String className) {
        // One hierarchy check covers every builder class that takes the dialog branches. Which
        // builder types are included is decided in ALBytecodeUtil.
        return ALBytecodeUtil.isAlertDialogBuilder(pool, className);
    }

    private boolean isCallFromPreferenceFragment(String className) {
        // Both preference loading methods are rewritten only when this check passes.
        return ALBytecodeUtil.isPreferenceFragment(pool, className);
    }
}
