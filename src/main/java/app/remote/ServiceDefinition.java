/*
 * Parses a service description element into its name, description, bounds on input and output
 * counts, optional definition element, access and execute values. Only name is required and throws
 * when absent; a missing data element sets all four bounds to 0, and any bound missing inside data
 * also defaults to 0.
 */
package app.remote;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

public class ServiceDefinition
{
  private String name;
  private String description;

  private int minInputs;
  private int maxInputs;
  private int minOutputs;
  private int maxOutputs;

  private XmlElement definition;

  private String access;
  private String execute;

  public String getName()
  {
    return this.name;
  }

  public ServiceDefinition(XmlElement element) throws XmlDoc.ExInvalidPathSyntax, ExSyntaxError
  {
    this.name = element.requiredElement("name").value();
    this.description = element.value("description");

    XmlElement data = element.element("data");

    if (data == null)
    {
      this.minInputs = 0;
      this.maxInputs = 0;
      this.minOutputs = 0;
      this.maxOutputs = 0;
    }
    else
    {
      this.minInputs = data.intValue("in-min", 0);
      this.maxInputs = data.intValue("in-max", 0);
      this.minOutputs =  data.intValue("out-min", 0);
      this.maxOutputs =  data.intValue("out-max", 0);
    }

    this.definition = element.element("definition");

    this.access = element.value("access");
    // execute falls back to "local" when absent; access is given no default here.
    this.execute = element.value("execute", "local");
  }
}
