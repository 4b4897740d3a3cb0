import javax.microedition.rms.RecordStore;

/**
 * Saves the progress that GameScene2.load() restores: the level (GameScreen.stage) and the
 * stage screen's pending value, in record 1 of the record store "progress".
 */
class Util {
	static Util instance = new Util();

	static final String STORE = "progress";

	void saveProgress() {
		RecordStore store = null;
		try {
			byte[] data = new byte[] { (byte)GameScreen.stage, (byte)Display2.stage.pending };
			store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			System.out.println("save failed: " + e);
		} finally {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e) {
				}
			}
		}
	}
}
