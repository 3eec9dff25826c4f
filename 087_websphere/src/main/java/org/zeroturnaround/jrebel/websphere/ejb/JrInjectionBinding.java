package org.zeroturnaround.jrebel.websphere.ejb;

import java.lang.annotation.Annotation;
import java.lang.reflect.Member;

import org.zeroturnaround.javarebel.integration.util.MiscUtil;

/**
 * One annotation found on a class member, recorded by the patched injection processor so the
 * binding can be replayed for classes that did not change.
 */
public class JrInjectionBinding {
  private final Member member;
  private final Annotation annotation;

  public JrInjectionBinding(Member member, Annotation annotation) {
    this.member = member;
    this.annotation = annotation;
  }

  public Member getMember() {
    return member;
  }

  public Annotation getAnnotation() {
    return annotation;
  }

  public boolean equals(Object o) {
    if (!(o instanceof JrInjectionBinding))
      return false;
    JrInjectionBinding other = (JrInjectionBinding) o;
    return MiscUtil.objectEquals(member, other.member) && MiscUtil.objectEquals(annotation, other.annotation);
  }

  public int hashCode() {
    return (member == null ? 0 : member.hashCode()) * 31 + (annotation == null ? 0 : annotation.hashCode());
  }
}
