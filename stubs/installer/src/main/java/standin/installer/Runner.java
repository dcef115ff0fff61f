// Stand-in for the installer host (not the real one): it does the installer's part for one custom
// code action and no more.
package standin.installer;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Usage: Runner ACTION_CLASS install|uninstall VARIABLES.properties
 * <p>
 * Creates the action by class name, gives it the variables of the properties file (a "prop.X"
 * variable not in the file reads the system property X, as the installer's do), calls install or
 * uninstall, then prints the status message and each variable the action set.
 */
public class Runner implements InstallerProxy, UninstallerProxy {
    private final Properties vars;
    private final Map<String, Object> set = new LinkedHashMap<String, Object>();

    public Runner(Properties vars) {
        this.vars = vars;
    }

    public Object getVariable(String name) {
        if (set.containsKey(name)) {
            return set.get(name);
        }
        if (vars.containsKey(name)) {
            return vars.getProperty(name);
        }
        if (name.startsWith("prop.")) {
            return System.getProperty(name.substring(5));
        }
        return null;
    }

    public void setVariable(String name, Object value) {
        set.put(name, value);
    }

    public Map<String, Object> getSetVariables() {
        return set;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 3 || !("install".equals(args[1]) || "uninstall".equals(args[1]))) {
            System.err.println("usage: Runner ACTION_CLASS install|uninstall VARIABLES.properties");
            System.exit(2);
        }
        Properties vars = new Properties();
        try (InputStream in = new FileInputStream(args[2])) {
            vars.load(in);
        }
        Runner host = new Runner(vars);
        CustomCodeAction action = (CustomCodeAction) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        String message;
        if ("install".equals(args[1])) {
            action.install((InstallerProxy) host);
            message = action.getInstallStatusMessage();
        } else {
            action.uninstall((UninstallerProxy) host);
            message = action.getUninstallStatusMessage();
        }
        System.out.println("status message: " + message);
        for (Map.Entry<String, Object> e : host.getSetVariables().entrySet()) {
            System.out.println("set " + e.getKey() + " = " + e.getValue());
        }
    }
}
