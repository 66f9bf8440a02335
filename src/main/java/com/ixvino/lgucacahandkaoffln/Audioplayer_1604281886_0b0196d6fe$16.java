package com.ixvino.lgucacahandkaoffln;

/**
 * Forwards download results for an audio item to the activity
 */
final class Audioplayer_1604281886_0b0196d6fe$16 implements Downloader.DownloadListener {
	final Audioplayer_1604281886_0b0196d6fe this$0;
	final AudioItem item;

	Audioplayer_1604281886_0b0196d6fe$16(final Audioplayer_1604281886_0b0196d6fe this$0,
			final AudioItem item) {

		this.this$0 = this$0;
		this.item = item;
	}

	@Override
	public final void onDownloadFinished(final DownloadResult result) {
		Audioplayer_1604281886_0b0196d6fe.access$3300(this$0, item,
				result);
	}

	@Override
	public final void onDownloadStatus(final String error,
			final int status) {
		// Only statuses -3 and -1 record the message. Any other status leaves downloadError as it
		// was.
		if (status == -3 || status == -1) {
			this$0.downloadError = error;
		}
	}
}
