/*
 * Holds one list entry made of a type, an image path and a title, each replaceable through its
 * setter; the nested enum gives every type a fixed integer id.
 */
package hu.renrivik.westend.model;

public class MoreTabItem {

	private MoreTabType m_type;
	private String m_imagePath;
	private String m_title;

	public MoreTabItem(MoreTabType type, String imagePath, String title) {
		m_type = type;
		m_imagePath = imagePath;
		m_title = title;
	}

	public MoreTabType getType() {
		return m_type;
	}

	public void setType(MoreTabType type) {
		m_type = type;
	}

	public String getImagePath() {
		return m_imagePath;
	}

	public void setImagePath(String imagePath) {
		m_imagePath = imagePath;
	}

	public String getTitle() {
		return m_title;
	}

	public void setTitle(String title) {
		m_title = title;
	}

	/**
	 * Ids run from 1 to 21 in declaration order, so for every constant getId() equals ordinal() +
	 * 1; inserting a constant in the middle would shift ordinals but not the ids written here.
	 */
	public enum MoreTabType {
		Information(1), OpeningHours(2), Access(3), Connection(4), Parking(5), FashionAndTrends(
				6), Favorites(7), CinemaProgram(8), Feedback(9), Facebook(10), YouTube(
				11), Pinterest(12), Child(13), WeeklyTip(14), NewsLetter(15), Music(
				16), QRCodeReader(17), Voucher(18), ProductFinder(19), FoodAndDrink(
				20), Events(21);

		private MoreTabType(int id) {
			m_id = id;
		}

		private int m_id;

		public int getId() {
			return m_id;
		}
	}
}
