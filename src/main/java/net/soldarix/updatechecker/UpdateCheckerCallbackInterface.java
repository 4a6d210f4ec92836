package net.soldarix.updatechecker;

/**
 * The game's side of UpdateChecker: the game hands in its implementation to initialize().
 */
public interface UpdateCheckerCallbackInterface
{
	void updateCheckerLatestVersionResolved(boolean updateAvailable, int availableVersionCode);

	void stalledUpdateCheckCompleted(boolean hasStalledUpdate);

	void updateReadyForInstall();
}
