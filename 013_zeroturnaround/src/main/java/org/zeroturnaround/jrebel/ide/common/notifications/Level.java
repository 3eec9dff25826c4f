package org.zeroturnaround.jrebel.ide.common.notifications;

public enum Level {
    INFO, WARNING, ERROR
}
