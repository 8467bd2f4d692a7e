/* network thread */
public final class HighScoreFetcher extends Thread
{
	private final GameCanvas gameCanvas;

	public HighScoreFetcher(GameCanvas gameCanvas)
	{
		this.gameCanvas=gameCanvas;
	}

	public final void run()
	{

		int[] scores=null;

			///
			/// Download the HighScores
			///

			try
			{
					ScoreClient sc=new ScoreClient();
					sc.download("http://www.scores.example/site/Scores/","YOUR_SCORE_KEY");

					String[] names=sc.names;
					scores=sc.scores;

					// DEBUG
					for (int k = 0; k < names.length; k++)
					{
						System.out.println(names[k]+":"+scores[k]);
					}
			}
			catch (Exception e)
			{
				///
				// something went wrong while downloading the highscores from the net
				///

				try
				{
						// state -1 makes setState(2) read the stored list instead of starting
						// another upload.
						gameCanvas.state=-1;
						gameCanvas.setState((byte)2);
				}
				catch (Exception e1)
				{
					gameCanvas.setState((byte)0);
				}

				return;
			}

			try
			{
				// Must be set before setState(2), which reads highScores only while state is 6.
				gameCanvas.highScores=scores;
				gameCanvas.setState((byte)2);
			}
			catch (Exception e)
			{
				// something unlikely went wrong
				gameCanvas.setState((byte)0);
			}
	}
}
