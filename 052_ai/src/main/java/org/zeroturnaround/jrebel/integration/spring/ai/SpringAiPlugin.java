/*
 * Registers a JRebel plugin that attaches one shared AiAutoConfigurationCBP to a fixed list of
 * Spring AI auto-configuration and support classes during preinit. checkDependencies returns true
 * only when the ModelClient class resource is visible and both the Spring and Spring Boot plugins
 * are enabled in configuration, logging a reason for each disabled dependency. The remaining
 * getters supply the plugin's id, name and description.
 */
package org.zeroturnaround.jrebel.integration.spring.ai;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.spring.ai.cbp.AiAutoConfigurationCBP;

public class SpringAiPlugin implements Plugin {

  /**
   * Used as the logger name below.
   */
  public static final String PRODUCT_PREFIX = "SpringInt";

  private static final Logger log = LoggerFactory.getLogger(PRODUCT_PREFIX);

  public void preinit() {
    // The plugin's own class loader is passed with the registration, so the processor is tied to
    // the loader that holds this plugin's classes.
    ClassLoader cl = SpringAiPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // Each listed class name gets the same processor instance; the list covers provider
    // auto-configurations plus FunctionCallbackContext and AbstractEmbeddingClient, so a class
    // missing from this array is never processed.
    integration.addIntegrationProcessor(cl, new String[]{
            "org.springframework.ai.autoconfigure.mistralai.MistralAiAutoConfiguration",
            "org.springframework.ai.autoconfigure.azure.openai.AzureOpenAiAutoConfiguration",
            "org.springframework.ai.autoconfigure.postgresml.PostgresMlAutoConfiguration",
            "org.springframework.ai.autoconfigure.stabilityai.StabilityAiImageAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.jurrasic2.BedrockAi21Jurassic2ChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.cohere.BedrockCohereChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.cohere.BedrockCohereEmbeddingAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.llama2.BedrockLlama2ChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.anthropic3.BedrockAnthropic3ChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.anthropic.BedrockAnthropicChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.titan.BedrockTitanChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.bedrock.titan.BedrockTitanEmbeddingAutoConfiguration",
            "org.springframework.ai.autoconfigure.vertexai.gemini.VertexAiGeminiAutoConfiguration",
            "org.springframework.ai.autoconfigure.vertexai.palm2.VertexAiPalm2AutoConfiguration",
            "org.springframework.ai.autoconfigure.transformers.TransformersEmbeddingClientAutoConfiguration",
            "org.springframework.ai.autoconfigure.anthropic.AnthropicAutoConfiguration",
            "org.springframework.ai.autoconfigure.huggingface.HuggingfaceChatAutoConfiguration",
            "org.springframework.ai.autoconfigure.ollama.OllamaAutoConfiguration",
            "org.springframework.ai.autoconfigure.watsonxai.WatsonxAiAutoConfiguration",
            "org.springframework.ai.autoconfigure.openai.OpenAiAutoConfiguration",
            "org.springframework.ai.model.function.FunctionCallbackContext",
            "org.springframework.ai.embedding.AbstractEmbeddingClient",
        }, new AiAutoConfigurationCBP());
  }

  /**
   * The order matters: the cheap class-resource lookup runs first, so applications without Spring
   * AI return false silently, and only then are the required sibling plugins checked, each with
   * its own logged message.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // A null resource means ModelClient is not on the given source's classpath, so Spring AI is
    // treated as absent.
    if (crs.getClassResource("org.springframework.ai.model.ModelClient") == null) {
      return false;
    }

    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_plugin")) {
      log.echo("Spring AI plugin requires enabled Spring plugin, which is currently disabled. Spring AI plugin will be disabled.");
      return false;
    }

    // Both Spring and Spring Boot plugins must be enabled, and the Spring check runs first, so
    // when both are off only the Spring message is printed.
    if (!ConfigurationFactory.getInstance().isPluginEnabled("spring_boot_plugin")) {
      log.echo("Spring AI plugin requires enabled Spring Boot plugin, which is currently disabled. Spring AI plugin will be disabled.");
      return false;
    }

    return true;
  }

  public String getAuthor() {
    return null;
  }

  /**
   * Returned as an HTML list-item fragment rather than plain text.
   */
  public String getDescription() {
    return "<li>Provides Spring AI integration</li>";
  }

  public String getId() {
    return "spring_ai_plugin";
  }

  public String getName() {
    return "Spring AI plugin";
  }

  public String getWebsite() {
    return null;
  }

}
