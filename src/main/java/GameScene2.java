import javax.microedition.rms.RecordStore;

/**
 * The saved progress: load() restores what Util.saveProgress() wrote (GameScreen.stage and the
 * stage screen's pending value); unload() deletes it, so the game starts over.
 */
class GameScene2 {
	void load() {
		RecordStore store = null;
		int savedPending = 0;
		try {
			store = RecordStore.openRecordStore(Util.STORE, false);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				if (data != null && data.length >= 2) {
					GameScreen.stage = data[0];
					savedPending = data[1];
				}
			}
		} catch (Exception e) {
			// no saved progress: keep the current values
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
		// Finishing the game sets pending 1 after the last save (the map confirmation), so a
		// higher value in memory is newer than the record: it is kept and saved.
		if (Display2.stage.pending > savedPending) {
			Util.instance.saveProgress();
		} else {
			Display2.stage.pending = savedPending;
		}
	}

	void unload() {
		try {
			RecordStore.deleteRecordStore(Util.STORE);
		} catch (Exception e) {
			// nothing saved
		}
	}
}
