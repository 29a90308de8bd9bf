/*
 * Compiles a one-method class body implementing CommandHandler at run time with a fixed set of
 * default imports, creates an instance and prints the result of invoke called with all-null
 * arguments. It then repeats the whole sequence with a new evaluator and the same class name
 * SCRIPT_A.
 */
package meldevel.gateway.core.translator;

import org.codehaus.commons.compiler.CompilerFactoryFactory;
import org.codehaus.commons.compiler.IClassBodyEvaluator;

public class TestCommandHandler {
    private static final String[] DEFAULT_IMPORT = new String[]{
            "java.util.*",
            "org.slf4j.*",
            "meldevel.util.*",
            "meldevel.gateway.commons.*",
            "meldevel.gateway.core.*",
            "meldevel.gateway.core.dsp.*",
            "meldevel.gateway.core.excp.*",
            "meldevel.gateway.core.gw.*",
            "meldevel.gateway.core.log.*",
            "meldevel.gateway.core.message.*",
            "meldevel.gateway.core.queue.*",
            "meldevel.gateway.core.translator.*",
            "meldevel.gateway.core.component.*",
            "meldevel.gateway.core.cmp.*",
    };
    /**
     * The body ignores its arguments and returns a PlainMessage, so null arguments are fine;
     * PlainMessage has to resolve through one of the default imports.
     */
    static String strScript = "    public GatewayMessage invoke(Map mapRequest, MessageContext msgContext, Dispatcher thr,ScriptTranslator translator) throws Exception{ return new PlainMessage(\"test\");}";

    public static void main(String[] args) throws Exception {
        IClassBodyEvaluator cbe = CompilerFactoryFactory.getDefaultCompilerFactory().newClassBodyEvaluator();
        cbe.setDefaultImports(DEFAULT_IMPORT);//import cung vao code...
        cbe.setClassName("SCRIPT_A");
        // Declaring CommandHandler as implemented is what lets the cooked class be cast to
        // CommandHandler below.
        cbe.setImplementedInterfaces(new Class[]{CommandHandler.class});
        cbe.cook(strScript);
        Class c = cbe.getClazz();
        CommandHandler ch = (CommandHandler) c.newInstance();
        System.out.println(ch.invoke(null, null, null, null));
        IClassBodyEvaluator cbe1 = CompilerFactoryFactory.getDefaultCompilerFactory().newClassBodyEvaluator();
        cbe1.setDefaultImports(DEFAULT_IMPORT);//import cung vao code...
        cbe1.setClassName("SCRIPT_A");
        cbe1.setImplementedInterfaces(new Class[]{CommandHandler.class});
        cbe1.cook(strScript);
        Class c1 = cbe1.getClazz();
        CommandHandler ch1 = (CommandHandler) c1.newInstance();
        System.out.println(ch1.invoke(null, null, null, null));
    }
}
