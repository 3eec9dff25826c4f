package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;

/**
 * Launch arguments kept somewhere (a list, a launch configuration...).
 *
 * @param <T> what a preview of changed arguments gives
 */
public interface IArgStore<T> {

  /** @return whether an argument in the store matches the given one */
  boolean contains(Arg arg);

  /** @return the arguments as they would be with the changes, leaving the store as it is */
  T preview(ArgChanges changes);
}
