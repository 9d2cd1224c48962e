//Text label with an id
class Label
{

    public int id;
    public int state;
    public int extra;
    public String text;

    public Label(int id, String text)
    {
		this.text = text;
        this.id = id;
		extra = 0;
        this.state = 0;
    }

}
