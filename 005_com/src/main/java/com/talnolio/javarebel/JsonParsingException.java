package com.talnolio.javarebel;

final class JsonParsingException extends Exception {
  JsonParsingException(String message, Throwable cause) {
    super(message, cause);
  }
}
