//Text label with a type
class Label
{

    public int type;
    public int note;
    public int duration;
    public String text;

    public Label(int type, String text)
    {
		this.text = text;
        this.type = type;
		duration = 0;
        this.note = 0;
    }

}
