import org.jasypt.encryption.pbe.config.SimplePBEConfig;

/**
 * A small application for the README's start command. Jasypt wipes a configuration's password
 * once an encryptor has read it; with the agent's Jasypt plug-in the password stays, so the
 * configuration can be read again after a reload. Without a licence the agent enables no
 * plug-in, and the password is wiped.
 */
public class JasyptApp {

  public static void main(String[] args) {
    SimplePBEConfig config = new SimplePBEConfig();
    config.setPassword("secret");
    config.cleanPassword();
    try {
      System.out.println("Password after cleanPassword: " + config.getPassword());
    }
    catch (RuntimeException e) {
      System.out.println("Password wiped by cleanPassword: " + e.getClass().getSimpleName());
    }
  }
}
