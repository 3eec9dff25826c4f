/*
 * Makes a bidirectional-map class implement RebelBidirectionalMap by compiling two removal methods
 * into it with Javassist. process chooses between two sets of bodies by probing the class for
 * i_recordHeld(String) returning Set. When that method exists, the per-key values in
 * i_holderToHeldMap and i_heldToHoldersMap are treated as Sets; otherwise they are treated as Maps
 * whose keys hold the related names. Both variants keep the two maps consistent by removing the
 * key from every reverse collection before emptying its own.
 */
package org.zeroturnaround.jrebel.websphere.common;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class UtilImpl_BidirectionalMapCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the compiled source below name Map, Set and Iterator without package prefixes.
    cp.importPackage("java.util");
    ctClass.addInterface(cp.get(RebelBidirectionalMap.class.getName()));

    // Find out which version of BidirectionalMap is being used
    try {
      // The lookup throws NotFoundException when no method matches this name and descriptor, and
      // that exception selects the Map-based bodies.
      JavassistUtil.getDeclaredMethodByDescriptor(ctClass,
        "i_recordHeld", "(Ljava/lang/String;)Ljava/util/Set;");
      implementSetBased(ctClass);
    }
    catch (NotFoundException e) {
      implementMapBased(ctClass);
    }
  }

  private void implementMapBased(CtClass ctClass) throws CannotCompileException {
    // Interns the holder, drops it from the reverse Map of each name it holds, then clears its own
    // Map, which stays in place as an empty entry. For example, holder a holding x and y is
    // removed from the Maps of x and y. An unknown holder or a missing reverse Map is skipped.
    ctClass.addMethod(CtMethod.make("public void removeByHolder(String holder) {" +
        "  String i_holder = internHolder(holder, true);" +
        "  Map i_held = (Map) i_holderToHeldMap.get(i_holder);" +
        "  if (i_held != null) {" +
        "    for (Iterator it = i_held.keySet().iterator(); it.hasNext(); ) {" +
        "      Map reverse = (Map) i_heldToHoldersMap.get(it.next());" +
        "      if (reverse != null)" +
        "        reverse.remove(i_holder);" +
        "    }" +
        "    i_held.clear();" +
        "  }" +
        "}", ctClass));

      // Does the same as removeByHolder with the roles of the two maps swapped.
      ctClass.addMethod(CtMethod.make("public void removeByHeld(String held) {" +
          "  String i_held = internHeld(held, true);" +
          "  Map i_holder = (Map) i_heldToHoldersMap.get(i_held);" +
          "  if (i_holder != null) {" +
          "    for (Iterator it = i_holder.keySet().iterator(); it.hasNext(); ) {" +
          "      Map reverse = (Map) i_holderToHeldMap.get(it.next());" +
          "      if (reverse != null)" +
          "        reverse.remove(i_held);" +
          "    }" +
          "    i_holder.clear();" +
          "  }" +
          "}", ctClass));
  }

  private void implementSetBased(CtClass ctClass) throws CannotCompileException {
    // Takes the same steps as the Map-based version, but iterates the Set itself instead of a key
    // set.
    ctClass.addMethod(CtMethod.make("public void removeByHolder(String holder) {" +
      "  String i_holder = internHolder(holder, true);" +
      "  Set i_held = (Set) i_holderToHeldMap.get(i_holder);" +
      "  if (i_held != null) {" +
      "    for (Iterator it = i_held.iterator(); it.hasNext(); ) {" +
      "      Set reverse = (Set) i_heldToHoldersMap.get(it.next());" +
      "      if (reverse != null)" +
      "        reverse.remove(i_holder);" +
      "    }" +
      "    i_held.clear();" +
      "  }" +
      "}", ctClass));

    ctClass.addMethod(CtMethod.make("public void removeByHeld(String held) {" +
        "  String i_held = internHeld(held, true);" +
        "  Set i_holder = (Set) i_heldToHoldersMap.get(i_held);" +
        "  if (i_holder != null) {" +
        "    for (Iterator it = i_holder.iterator(); it.hasNext(); ) {" +
        "      Set reverse = (Set) i_holderToHeldMap.get(it.next());" +
        "      if (reverse != null)" +
        "        reverse.remove(i_held);" +
        "    }" +
        "    i_holder.clear();" +
        "  }" +
        "}", ctClass));
  }
}
