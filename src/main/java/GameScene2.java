import javax.microedition.rms.RecordStore;

/**
 * The saved progress: load() restores what Util.saveProgress() wrote (GameScreen.stage and the
 * stage screen's pending value); unload() deletes it, so the game starts over.
 */
class GameScene2 {
	void load() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(Util.STORE, false);
			if (store.getNumRecords() > 0) {
				byte[] data = store.getRecord(1);
				if (data != null && data.length >= 2) {
					GameScreen.stage = data[0];
					Display2.stage.pending = data[1];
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
	}

	void unload() {
		try {
			RecordStore.deleteRecordStore(Util.STORE);
		} catch (Exception e) {
			// nothing saved
		}
	}
}
