/*
 * Keeps named configuration values as static Var fields, and registers each one in a list used for
 * file read and write and in a name map used by find. create must run first: it allocates both
 * collections and registers every var with its default. read then loads values into the listed
 * vars, and write saves them. destroy clears only the getter fields; the list and map keep the old
 * Vars, so find and getVarsList still return them afterwards.
 */
package com.bradero.analytics.implementation;

import com.bradero.analytics.implementation.util.vars.Var;
import com.bradero.analytics.implementation.util.vars.VarIO;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Vars {
  private static Var baseURL;
  private static Var purchaseDelay;
  private static Var purchaseDisabled;
  private static Var purchaseQueueAge;
  private static Var purchaseQueueSize;
  private static Var trackDelay;
  private static Var trackDisabled;
  private static Var trackQueueAge;
  private static Var trackQueueSize;
  private static Var trackURL;
  /**
   * Holds the same Var objects as the fields, in registration order; read and write walk this
   * list.
   */
  private static List<Var> varsList;
  private static Map<String, Var> varsLookup;
  private static Var wrapperName;
  private static Var wrapperVersion;

  public static Var baseURL() {
    return baseURL;
  }

  /**
   * Calling create again replaces both collections and every field with fresh defaults, discarding
   * values loaded by an earlier read.
   */
  public static void create() {
    varsLookup = new HashMap<String, Var>();
    varsList = new ArrayList<Var>();

    baseURL = createVar("baseURL", "https://sdk-config.vendor.example/analytics");
    trackURL = createVar("trackURL", "https://bidata.vendor.example/session");
    trackDelay = createVar("trackDelay", Constants.EVENT_TRACKING_REQUEST_DELAY);
    trackQueueAge = createVar("trackQueueAge", Constants.EVENT_TRACKING_QUEUE_AGE);
    trackQueueSize = createVar("trackQueueSize", Constants.EVENT_TRACKING_QUEUE_SIZE);
    trackDisabled = createVar("trackDisabled", false);
    purchaseDelay = createVar("purchaseDelay", Constants.PURCHASE_TRACKING_PRODUCT_REQUEST_DELAY);
    purchaseQueueAge = createVar("purchaseQueueAge", Constants.PURCHASE_TRACKING_QUEUE_AGE);
    purchaseQueueSize = createVar("purchaseQueueSize", Constants.PURCHASE_TRACKING_QUEUE_SIZE);
    purchaseDisabled = createVar("purchaseDisabled", false);
    // A null literal fits only the String overload, since the other overloads take primitives.
    // With a null default, ServerAPI leaves out the wrapper params until both values are set.
    wrapperName = createVar("wrapperName", null);
    wrapperVersion = createVar("wrapperVersion", null);
  }

  /**
   * The overloads differ only in the default's type, which selects the matching Var constructor.
   */
  private static Var createVar(String name, float defaultValue) {
    return registerVar(new Var(name, defaultValue));
  }

  private static Var createVar(String name, int defaultValue) {
    return registerVar(new Var(name, defaultValue));
  }

  private static Var createVar(String name, String defaultValue) {
    return registerVar(new Var(name, defaultValue));
  }

  private static Var createVar(String name, boolean defaultValue) {
    return registerVar(new Var(name, defaultValue));
  }

  /**
   * After this the getters return null, so ServerAPI methods that call getValue on them would
   * throw until create runs again.
   */
  public static void destroy() {
    baseURL = null;
    trackURL = null;
    trackDelay = null;
    trackQueueAge = null;
    trackQueueSize = null;
    trackDisabled = null;
    purchaseDelay = null;
    purchaseQueueAge = null;
    purchaseQueueSize = null;
    purchaseDisabled = null;
    wrapperName = null;
    wrapperVersion = null;
  }

  /**
   * Returns null before create has run or for an unknown name.
   */
  public static Var find(String name) {
    return varsLookup != null ? varsLookup.get(name) : null;
  }

  public static List<Var> getVarsList() {
    return varsList;
  }

  public static Var purchaseDelay() {
    return purchaseDelay;
  }

  public static Var purchaseDisabled() {
    return purchaseDisabled;
  }

  public static Var purchaseQueueAge() {
    return purchaseQueueAge;
  }

  public static Var purchaseQueueSize() {
    return purchaseQueueSize;
  }

  /**
   * Loads values only into vars already in varsList, so it must follow create.
   */
  public static void read(File file) throws IOException {
    VarIO.read(file, varsList);
  }

  /**
   * With a duplicate name, the map keeps only the newest Var, but the list keeps both, so read and
   * write would see both.
   */
  private static Var registerVar(Var var) {
    // newly registered var replaces existent var.
    varsLookup.put(var.getName(), var);
    varsList.add(var);

    return var;
  }

  public static Var trackDelay() {
    return trackDelay;
  }

  public static Var trackDisabled() {
    return trackDisabled;
  }

  public static Var trackQueueAge() {
    return trackQueueAge;
  }

  public static Var trackQueueSize() {
    return trackQueueSize;
  }

  public static Var trackURL() {
    return trackURL;
  }

  public static Var wrapperName() {
    return wrapperName;
  }

  public static Var wrapperVersion() {
    return wrapperVersion;
  }

  public static void write(File file) throws IOException {
    VarIO.write(file, varsList);
  }
}
