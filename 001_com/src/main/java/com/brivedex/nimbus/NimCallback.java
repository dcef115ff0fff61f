package com.brivedex.nimbus;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Class used by class NimSession to hold a list of callbacks
 */
public class NimCallback
{
    /** Hashtable that maps between a command and a object/method */
    private Hashtable htCallback = new Hashtable();

    /**
     *  Add an object with default accesslevel and separate thread handling
     *  
     *  @param object 
     *  @param cmd
     *  @param methodname
     *
     */
    protected void add(Object object, String cmd, String methodname)
        throws NimException
    {
        add(object, cmd, methodname, null, true, false, 0);
    }

    /**
     *  Add an object with accesslevel and default separate thread handling
     *  
     *  @param object 
     *  @param cmd
     *  @param methodname
     *  @param accesslevel
     *
     */
    protected void add(Object object, String cmd, String methodname,
                       int accesslevel)
        throws NimException
    {
        add(object, cmd, methodname, null, true, false, accesslevel);
    }
    
    protected void add(NimCallback cb) {
        // Merges every entry of cb into this table. Entries with the same command take cb's
        // element. Element objects are shared by reference, not copied.
        Enumeration enumeration = cb.htCallback.keys();
        while (enumeration.hasMoreElements()) {
            String key = (String) enumeration.nextElement();
            if (htCallback.contains(key)) {
                htCallback.remove(key);
            }
            htCallback.put(key, cb.htCallback.get(key));
        }
    }

    /**
     *  Add a callback with default accesslevel and separate thread handling
     *  
     *  @param object 
     *  @param cmd
     *  @param methodname
     *  @param parameternames 
     *
     */
    protected void add(Object object, String cmd, String methodname, String[] parameternames)
        throws NimException
    {
        add(object, cmd, methodname, parameternames, true, false, 0);
    }

    /**
     *  Add a callback with accesslevel and default separate thread handling
     *  
     *  @param object 
     *  @param cmd
     *  @param methodname
     *  @param parameternames 
     *  @param accesslevel
     *
     */
    protected void add(Object object, String cmd, String methodname, String[] parameternames, 
                       int accesslevel)
        throws NimException
    {
        add(object, cmd, methodname, parameternames, true, false, accesslevel);
    }

    /**
     *  Add a callback without a session object
     *  
     *  @param object 
     *  @param cmd
     *  @param methodname
     *  @param inseparatethread
     *
     */
    protected void addNoSession(Object object, String cmd, String methodname, 
                                boolean inseparatethread)
        throws NimException
    {
        add(object, cmd, methodname, null, false, inseparatethread, 0);
    }

    /** Remove an object/method pair */
    protected void remove(String cmd)
    {
        htCallback.remove(cmd);
    }
        
    /** Core of all the add methods. Verifies validity of the callback */
    private void add(Object object, String cmd, String methodname, String[] parameternames, 
                     boolean firstparaissession, boolean inseparatethread, int accesslevel)
        throws NimException
    {
        Vector vmethod;
        // A null object throws NullPointerException here, before any lookup.
        Class clazz = object.getClass();
        
        // Collects matching public methods and protected methods, walking up through every
        // superclass.
        vmethod = getMethods(clazz, methodname, null);
            
        String classname;
        Method method;
        Class[] classes;
       
        // Expected count of session, String, int and byte[] parameters. With the session flag and
        // names {"a","b"} it is 2 + 1 = 3.
        int nparameternames = 0;
        if ( firstparaissession )
            nparameternames++;
        if ( parameternames != null )
            nparameternames = parameternames.length + 1;
        // Exactly one method of this name must exist, because overloads cannot be told apart by
        // command.
        if ( vmethod == null || vmethod.size() == 0 )
            throw new NimException(120, "The method " +
                                   methodname + " was not found in the class " + clazz.getName());
        
        if (vmethod.size() > 1)
            throw new NimException(120, "Multiple methods with the same name " +
                                   methodname + " is not supported");

        method = (Method)vmethod.elementAt(0);
        classes = method.getParameterTypes();
        int nclasses = 0;
        int npdsparameters = 0;
        
        if (firstparaissession) {
            // The first parameter must be a session type. This check and the loop below never look
            // at classes[0] as a data parameter.
            classname = classes.length > 0 ? classes[0].getName().trim() : "";
            if ( classname.equals("com.brivedex.nimbus.NimSession") == false && classname.equals("com.brivedex.nimbus.NimServerSession") == false )
                throw new NimException(120, "The first parameter type is illegal. Only NimSession and NimServerSession are supported");
            nclasses++;
        }
        for (int i = 1; i < classes.length; i++) {
            classname = classes[i].getName().trim();
                
            // "[B" is the JVM name of byte[].
            if ( classname.equals("java.lang.String") == false && classname.equals("int") == false  
                 && classname.equals("[B") == false ) {
                
                // PDS parameters are counted separately and not matched against parameter names.
                if ( classname.equals("com.brivedex.nimbus.PDS") == false ) {
                    
                    throw new NimException(120, "The parameter type " + classname
                                           + " in method " + method + " in the class " + clazz.getName() + " is illegal. Only int, String and " 
                                           + "nimbus.PDS are supported");
                }
                else
                    npdsparameters++;
            }
            else
                nclasses++;
        }
         
        // Example: names {"a","b"} with method (NimSession, String, int, PDS) gives nclasses 1 + 2
        // = 3, which matches. The PDS adds to npdsparameters only.
        if ( nparameternames != nclasses )
            throw new NimException(120, "Wrong number of parameters in method " + method + " in the class " + clazz.getName() +
                                   "; expected " + (nparameternames) + ", but got " + (nclasses));
        
        Element element = new Element();
         
        // Static methods keep no instance, so object stays null for them.
        if ( (method.getModifiers() & Modifier.STATIC) == 0 )
            element.object = object;
        element.method = method;
        element.npdsparameters = npdsparameters;
        element.cmd = cmd;
        // An empty array, never null, lets callers loop over the names without a null check.
        if ( parameternames == null )
            element.parameternames = new String[0];
        else
            element.parameternames = parameternames;
        element.classes = classes;
        element.inseparatethread = inseparatethread;
        element.accesslevel = accesslevel;
        if ( htCallback.contains(cmd) )
            htCallback.remove(cmd);
        // put replaces any earlier element registered under the same command.
        htCallback.put(cmd, element);
    }
        
    /**
     *  Get all methods with a specific name from a specified class and all
     *  super classes.
     *  @param clazz The class
     *  @param methodname The method name
     *  @param v a Vector containing all methods
     *  @return v a Vector of methods
     *
     */
    private Vector getMethods(Class clazz, String methodname, Vector v)
        throws NimException
    {
        boolean found;

        if ( v == null )
            v = new Vector();

        /**
         * The recursion ends when there is no further superclass
         */
        if ( clazz == null )
            return v;

        /** Get all public methods */
        Method[] methods = clazz.getMethods();
        for (int i = 0; i < methods.length; i++) {

            String mname = methods[i].getName();
            if (mname.equals(methodname)){
                found = false;
                // getMethods() also returns inherited public methods, so the same Method, or one it
                // overrides, is seen again at each level. Matching parameter types keeps the first
                // (the subclass's) in v.
                for (int j = 0; j < v.size(); j++) {
                    Method method = (Method) v.elementAt(j);
                    if ( Arrays.equals(method.getParameterTypes(), methods[i].getParameterTypes()) )
                        found = true;
                }
                if ( found == false )
                    v.add(methods[i]);
            }
        }


        /** Get all protected methods */
        final Method[] declaredmethods = clazz.getDeclaredMethods();
        Method method;
        for (int i = 0; i < declaredmethods.length; i++) {
            String mname = declaredmethods[i].getName();

            // Only protected methods are taken from the declared list. Public ones were already
            // gathered above, and private and package ones are never usable as callbacks.
            if (mname.equals(methodname) && 
                Modifier.isProtected(declaredmethods[i].getModifiers())) {
                found = false;
                for (int j = 0; j < v.size(); j++) {
                    method = (Method) v.elementAt(j);
                    if ( Arrays.equals(method.getParameterTypes(), declaredmethods[i].getParameterTypes()) )
                        found = true;
                }
                if ( found == false )
                    v.add(declaredmethods[i]);
            }
        }

        v = getMethods(clazz.getSuperclass(), methodname, v);
        return v;
    }

    /** Returns an array of all callbacks (commands) */
    protected String[] getKeys()
    {
        Vector v = new Vector();
        
        // The order follows Hashtable iteration and is not fixed.
        Enumeration enumeration = htCallback.keys();
        while ( enumeration.hasMoreElements() ) {
            String key = (String)enumeration.nextElement();
            v.add(key);
        }

        String[] ss = new String[v.size()];
        v.copyInto(ss);
        return ss;
    }


    protected boolean isSeparateThread(String command)
    {
        // An unknown command makes element null and throws NullPointerException. Callers must
        // check containsKey first. getObject and getMethod return null instead.
        Element element = (Element)htCallback.get(command);
        return element.inseparatethread;
    }

    protected int getAccessLevel(String command)
    {
        Element element = (Element)htCallback.get(command);
        return element.accesslevel;
    }

    protected boolean containsKey(String command)
    {
        return htCallback.containsKey(command);
    }

    protected Object getObject(String command)
    {
        Object object = null;
        Element element = (Element)htCallback.get(command);
        if ( element != null )
            object = element.object;
        return object;
    }

    protected Method getMethod(String command)
    {
        Method method = null;
        Element element = (Element)htCallback.get(command);
        if ( element != null )
            method = element.method;
        return method;
    }

    protected String[] getCallbackCommands()
    {
        Vector v = new Vector();
        String[] ss;

        Enumeration enumeration = htCallback.elements();
        while ( enumeration.hasMoreElements() ) {
            Element element = (Element)enumeration.nextElement(); 
            // cmd equals the table key, because add() stores each element under its cmd.
            v.add(element.cmd);
        }

        ss = new String[v.size()];
        v.copyInto(ss);
        return ss;
    }

    protected String[] getParameterNames(String command)
    {
        Element element = (Element)htCallback.get(command);
        return element.parameternames;
    }

    protected int getNumberOfPdsParameters(String command)
    {
        Element element = (Element)htCallback.get(command);
        return element.npdsparameters;
    }

    protected Class[] getParameterClasses(String command)
    {
        Element element = (Element)htCallback.get(command);
        return element.classes;
    }

    protected String[] getCallbackCommandParameters(String command)
    {
        Vector v = new Vector();

        String[] ss;
        String parameter;

        Element element = (Element)htCallback.get(command);
        for (int i = 0; i < element.parameternames.length; i++) {
            parameter = element.parameternames[i];
            // classes is offset by one because classes[0] is the session parameter. An int
            // parameter gets "%d", so {"count"} with an int gives "count%d".
            Class clazz = element.classes[i+1];
            if ( clazz.getName().equals("int") )
                parameter = parameter + "%d";
            v.add(parameter);
        }

        ss = new String[v.size()];
        v.copyInto(ss);
        return ss;
    }

    /** Returns all the callback information. Used for logging purpose only */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        
        Enumeration enumeration = htCallback.elements();
        Element element;
        while ( enumeration.hasMoreElements() ) {
            element = (Element)enumeration.nextElement();
            sb.append("  " + element.cmd + ": " + element.object + "\n");
        }
        return sb.toString();
    }

    /** Inner class holding callback information */
    private class Element 
    {
        protected Object object;
        protected Method method;
        protected String cmd;
        protected String[] parameternames;
        protected int npdsparameters;
        protected Class[] classes;
        boolean inseparatethread;
        int accesslevel;
    }
}
