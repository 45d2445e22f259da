package lib.midp.compat.media;

import com.obvator.thor2enfree.GameActivity;
import android.media.MediaPlayer;
import java.io.IOException;

/** The MIDP Manager: players of the app's raw sound resources. */
public class PlayerFactory {
	public static Player createPlayer(int rawId) throws IOException {
		MediaPlayer player = MediaPlayer.create(GameActivity.getInstance(), rawId);
		if (player == null) {
			throw new IOException("cannot play resource " + Integer.toHexString(rawId));
		}
		return new Player(player);
	}
}
