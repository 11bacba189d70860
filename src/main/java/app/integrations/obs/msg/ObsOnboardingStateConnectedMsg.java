package app.integrations.obs.msg;

/**
 * Posted on PubSub while connecting to the streaming studio (onboarding progress).
 */
public class ObsOnboardingStateConnectedMsg {
}
