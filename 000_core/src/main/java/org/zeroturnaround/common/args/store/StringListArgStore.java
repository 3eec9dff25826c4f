package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;

/**
 * Launch arguments held in a list of strings, one argument each.
 */
public class StringListArgStore implements IArgStore<List<String>> {

  private final List<String> args;
  private final ArgFormatter formatter;

  public StringListArgStore(List<String> args, ArgFormatter formatter) {
    this.args = args;
    this.formatter = formatter;
  }

  public boolean contains(Arg arg) {
    for (String existing : args)
      if (arg.matches(existing, formatter))
        return true;
    return false;
  }

  public List<String> preview(ArgChanges changes) {
    List<String> result = new ArrayList<String>(args);
    for (Arg removal : changes.getRemovals())
      removeMatching(result, removal);
    for (Arg addition : changes.getAdditions()) {
      String text = addition.asString(formatter);
      if (text.length() == 0)
        continue;
      removeMatching(result, addition);
      result.add(text);
    }
    return result;
  }

  /** Applies the changes to the list this store holds. */
  public void apply(ArgChanges changes) {
    List<String> result = preview(changes);
    args.clear();
    args.addAll(result);
  }

  private void removeMatching(List<String> list, Arg arg) {
    for (Iterator<String> it = list.iterator(); it.hasNext();)
      if (arg.matches(it.next(), formatter))
        it.remove();
  }
}
