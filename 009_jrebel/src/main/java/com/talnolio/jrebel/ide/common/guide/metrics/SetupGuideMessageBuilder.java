/*
 * Builds the setup-guide metrics report from an action and a snapshot of the guide's step states.
 * GuideState holds a status for each of the four steps (activation, project configuration, startup
 * configuration, reload), plus how the two configuration steps were completed; it is assembled
 * through its Builder. build() turns each value into its metric-name string. It leaves out any
 * Source marked not to be sent, and adds a guide-disabled entry when GuideModel reports the guide
 * disabled in configuration.
 */
package com.talnolio.jrebel.ide.common.guide.metrics;

import com.talnolio.jrebel.ide.common.guide.model.GuideModel;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.reporting.MessageType;
import org.zeroturnaround.javarebel.reporting.model.JRebelMetadata;
import org.zeroturnaround.javarebel.reporting.model.ReportMessage;
import org.zeroturnaround.javarebel.reporting.model.UserMetadata;
import org.zeroturnaround.javarebel.reporting.model.builder.MessageBuilder;

class SetupGuideMessageBuilder implements MessageBuilder {
	private final Action action;
	private final GuideState guideState;

	SetupGuideMessageBuilder(Action action, GuideState guideState) {
		this.action = action;
		this.guideState = guideState;
	}

	@Override
	public ReportMessage build(Licensing.SDKLicenseInfo licenseInfo, UserMetadata userMetadata, JRebelMetadata jrMetadata) {
		ReportMessage message = new ReportMessage(MessageType.IdeSetupGuide, licenseInfo);
		// Every state field must be set, since reading metricName from a null state would throw a
		// NullPointerException here.
		message
			.add("action", this.action.metricName)
			.add("step-activation", guideState.activationState.metricName)
			.add("step-project-conf", guideState.projectConfState.metricName)
			.add("step-startup-conf", guideState.startupConfState.metricName)
			.add("step-reload", guideState.reloadState.metricName);

		// A Source with send false, which is only INCOMPLETE, adds no key. For example,
		// USER_MARKED adds "step-project-conf-source"="user-marked".
		if (guideState.projectConfSource.send) {
			message.add("step-project-conf-source", guideState.projectConfSource.metricName);
		}
		if (guideState.startupConfSource.send) {
			message.add("step-startup-conf-source", guideState.startupConfSource.metricName);
		}

		// This is read from GuideModel's static check, not from guideState, so it reflects
		// configuration at the moment the message is built.
		if (GuideModel.disabledInConfiguration()) {
			message.add("guide-disabled", "true");
		}

		return message;
	}

	/**
	 * Each constant's metricName is the string sent under the "action" key.
	 */
	public enum Action {
		FIRST_SHOWN("guide-first-shown"),
		FIRST_CLOSED("guide-first-closed"),
		REOPENED("guide-reopened"),
		ACTIVATION_COMPLETED("activation-completed"),
		ACTIVATION_LOST("activation-lost"),
		PROJECT_CONF_MARKED_COMPLETE("project-conf-marked-complete"),
		PROJECT_CONF_DETECTED("project-conf-detected"),
		STARTUP_CONF_MARKED_COMPLETE("startup-conf-marked-complete"),
		STARTUP_CONF_DETECTED("startup-conf-detected"),
		RELOAD_DETECTED("reload-detected"),
		DISABLED("guide-disabled"),
		DISABLED_UI("guide-disabled-ui");

		private final String metricName;

		Action(String metricName) {
			this.metricName = metricName;
		}
	}

	/**
	 * Records how a configuration step was completed; send decides whether the source is put into
	 * the message at all.
	 */
	enum Source {
		INCOMPLETE,
		USER_MARKED("user-marked"),
		DETECTED("detected"),
		RELOAD("reload");

		private final boolean send;
		final String metricName;

		Source(boolean send, String metricName) {
			this.send = send;
			this.metricName = metricName;
		}

		Source(String metricName) {
			this(true, metricName);
		}

		/**
		 * Used by INCOMPLETE, which therefore has send false and a null metricName; that name is
		 * never read because build skips the key.
		 */
		Source() {
			this(false, null);
		}
	}

	/**
	 * Holds one status enum per step, each carrying the string sent for it. Activation has
	 * LICENSE_LOST where the other steps have LOCKED.
	 */
	static class State {
		enum Activation {
			COMPLETE("complete"),
			INCOMPLETE("incomplete"),
			LICENSE_LOST("license-lost"),
			;

			final String metricName;

			Activation(String metricName) {
				this.metricName = metricName;
			}
		}

		enum StartupConf {
			COMPLETE("complete"),
			INCOMPLETE("incomplete"),
			LOCKED("locked"),
			;

			final String metricName;

			StartupConf(String metricName) {
				this.metricName = metricName;
			}
		}

		enum ProjectConf {
			COMPLETE("complete"),
			INCOMPLETE("incomplete"),
			LOCKED("locked"),
			;

			final String metricName;

			ProjectConf(String metricName) {
				this.metricName = metricName;
			}
		}

		enum Reload {
			COMPLETE("complete"),
			INCOMPLETE("incomplete"),
			LOCKED("locked"),
			;

			final String metricName;

			Reload(String metricName) {
				this.metricName = metricName;
			}
		}
	}

	/**
	 * An immutable snapshot of all step statuses and configuration sources at one moment, created
	 * only through Builder.
	 */
	static class GuideState {
		final State.Activation activationState;
		final State.StartupConf startupConfState;
		final Source startupConfSource;
		final State.ProjectConf projectConfState;
		final Source projectConfSource;
		final State.Reload reloadState;

		private GuideState(@NotNull State.Activation activation,
		                   @NotNull State.StartupConf startupConfig,
		                   @NotNull Source startupConfSource,
		                   @NotNull State.ProjectConf projectConfig,
		                   @NotNull Source projectConfSource,
		                   @NotNull State.Reload reloadState) {
			this.activationState = activation;
			this.startupConfState = startupConfig;
			this.startupConfSource = startupConfSource;
			this.projectConfState = projectConfig;
			this.projectConfSource = projectConfSource;
			this.reloadState = reloadState;
		}

		@Override
		public String toString() {
			return "GuideState{" +
				"activationState=" + activationState +
				", startupConfState=" + startupConfState +
				", startupConfSource=" + startupConfSource +
				", projectConfState=" + projectConfState +
				", projectConfSource=" + projectConfSource +
				", reloadState=" + reloadState +
				'}';
		}

		/**
		 * Any setter left uncalled leaves its field null, and build() passes that null on without
		 * a check.
		 */
		public static class Builder {
			private State.Activation activationState;
			private State.StartupConf startupConfState;
			private Source startupConfSource;
			private State.ProjectConf projectConfState;
			private Source projectConfSource;
			private State.Reload reloadState;

			Builder activationState(State.Activation state) {
				this.activationState = state;
				return this;
			}

			Builder startupConfState(State.StartupConf state) {
				this.startupConfState = state;
				return this;
			}

			Builder startupConfSource(Source source) {
				this.startupConfSource = source;
				return this;
			}

			Builder projectConfState(State.ProjectConf state) {
				this.projectConfState = state;
				return this;
			}

			Builder projectConfSource(Source source) {
				this.projectConfSource = source;
				return this;
			}

			Builder reloadState(State.Reload state) {
				this.reloadState = state;
				return this;
			}

			public GuideState build() {
				return new GuideState(activationState, startupConfState, startupConfSource, projectConfState, projectConfSource, reloadState);
			}
		}
	}
}
