package com.talnolio.jrebel.remoting;

/**
 * What Transaction.addFile did with a file.
 */
enum AddFileResult {
  OK,
  NOT_CHANGED,
  ALREADY_IN_TRANSACTION
}
