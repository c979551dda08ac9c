# Template cloner of the application.
#
# CloneServlet exports a template "lean" (one ARXML file per form, see
# com/kd/arsXml/ARXMLMapping.xml, plus one folder of attachment files per form)
# into the folder 'i', runs
#
#   KineticCloner::Cloner.new(options).execute
#
# and imports the folder 'o' with TemplateImport.runLean. The options are:
#   'i' - folder of the lean export (input)
#   'o' - folder to write the cloned template to (output)
#   't' - name of the new template
#   'c' - instance id of the catalog (category) of the new template (optional)
#   'z' - name of that catalog (optional, given with 'c')
#   'w' - web server base URL of the new template (optional; field 700001259,
#         set only when the template form has that field)
#   'loglevel' - not used; the servlet sets @logger to its log4j logger
#
# The clone is the same set of records with new identities:
# - the records of the catalog (category, service catalog, catalog categories,
#   data set, message templates) belong to the catalog, not to the template,
#   and are left out, so the import neither copies nor changes them;
# - every record gets a new instance id (field 179), and each old instance id
#   is replaced by the new one wherever it appears in a value, so the
#   references between the records of the template follow;
# - entry ids and Request IDs (field 1) are removed, so the import creates
#   new records;
# - the template gets the new name, catalog and web server URL, and no display
#   name (700002298): display names are looked up as unique, and the original
#   keeps its own.

require 'java'
require 'fileutils'
require 'securerandom'

module KineticCloner
  java_import 'javax.xml.parsers.DocumentBuilderFactory'
  java_import 'javax.xml.transform.TransformerFactory'
  java_import 'javax.xml.transform.dom.DOMSource'
  java_import 'javax.xml.transform.stream.StreamResult'

  class Cloner
    TEMPLATE_FORM = 'KS_SRV_SurveyTemplate'
    EXPORT_INFO = 'KS_ExportInfo.txt'

    # Forms of the export whose records belong to the catalog.
    CATALOG_FORMS = [
      'KS_SRV_Category',
      'KS_RQT_ServiceCatalog_base',
      'KS_RQT_ServiceItemCategory',
      'KS_SRV_DataSet',
      'KS_MSG_MessageTemplate'
    ]

    REQUEST_ID_FIELD = '1'
    INSTANCE_ID_FIELD = '179'
    CATEGORY_NAME_FIELD = '600000500'
    TEMPLATE_NAME_FIELD = '700001000'
    CATEGORY_ID_FIELD = '700001923'
    DISPLAY_NAME_FIELD = '700002298'
    WEB_SERVER_FIELD = '700001259'

    def initialize(options)
      @options = options
      @logger = nil
    end

    def execute
      input = @options['i']
      output = @options['o']
      name = @options['t']
      raise "The name of the new template is required." if name.nil? || name.empty?

      # Read the XML files of the template's forms.
      builder = DocumentBuilderFactory.new_instance.new_document_builder
      documents = {}
      Dir.glob(File.join(input, '*.xml')).sort.each do |path|
        form = File.basename(path, '.xml')
        if CATALOG_FORMS.include?(form)
          log("Leaving out the catalog records of #{form}.")
          next
        end
        documents[form] = builder.parse(java.io.File.new(path))
      end

      template_document = documents[TEMPLATE_FORM]
      raise "The export in #{input} holds no #{TEMPLATE_FORM}.xml." if template_document.nil?
      template_entry = entries(template_document).first
      raise "The export in #{input} holds no template record." if template_entry.nil?

      # A new instance id for every record.
      new_ids = {}
      documents.each_value do |document|
        entries(document).each do |entry|
          old_id = value(field_value(entry, INSTANCE_ID_FIELD))
          new_ids[old_id] = new_instance_id unless old_id.nil? || new_ids.key?(old_id)
        end
      end

      # The catalog id of the template is replaced too, when a new catalog is given.
      old_category_id = value(field_value(template_entry, CATEGORY_ID_FIELD))
      old_category_name = value(field_value(template_entry, CATEGORY_NAME_FIELD))
      new_category_id = @options['c']
      new_category_name = @options['z']
      if present?(new_category_id) && present?(old_category_id)
        new_ids[old_category_id] = new_category_id
      end
      log("Cloning template #{value(field_value(template_entry, TEMPLATE_NAME_FIELD))} " +
        "(#{new_ids.size} records) as #{name}.")

      id_pattern = new_ids.empty? ? nil : Regexp.union(new_ids.keys.sort_by { |id| -id.length })

      documents.each_value do |document|
        entries(document).each do |entry|
          entry.remove_attribute('entryId')
          field_values(entry).each do |field_value|
            field_id = field_value.get_attribute('fieldID')
            text = value(field_value)
            if field_id == REQUEST_ID_FIELD
              set_value(field_value, nil)
            elsif field_id == CATEGORY_NAME_FIELD && present?(new_category_name) && text == old_category_name
              set_value(field_value, new_category_name)
            elsif id_pattern && text && text =~ id_pattern
              set_value(field_value, text.gsub(id_pattern) { |id| new_ids[id] })
            end
          end
        end
      end

      # The new name, catalog and web server of the template.
      set_field(template_entry, TEMPLATE_NAME_FIELD, name)
      set_field(template_entry, DISPLAY_NAME_FIELD, nil)
      set_field(template_entry, CATEGORY_ID_FIELD, new_category_id) if present?(new_category_id)
      set_field(template_entry, CATEGORY_NAME_FIELD, new_category_name) if present?(new_category_name)
      set_field(template_entry, WEB_SERVER_FIELD, @options['w']) if present?(@options['w'])

      # Write the files, with the attachment folders of the forms and the export information.
      FileUtils.mkdir_p(output)
      transformer = TransformerFactory.new_instance.new_transformer
      documents.each do |form, document|
        transformer.transform(DOMSource.new(document),
          StreamResult.new(java.io.File.new(File.join(output, "#{form}.xml"))))
        attachments = File.join(input, form)
        FileUtils.cp_r(attachments, output) if File.directory?(attachments)
      end
      info = File.join(input, EXPORT_INFO)
      FileUtils.cp(info, output) if File.file?(info)

      log("Cloned template #{name} written to #{output}.")
      output
    end

    private

    def present?(text)
      !text.nil? && !text.empty?
    end

    def new_instance_id
      'KS' + SecureRandom.alphanumeric(28)
    end

    def log(message)
      @logger.info(message) if @logger
    end

    def elements(node_list)
      (0...node_list.length).map { |index| node_list.item(index) }
    end

    def entries(document)
      elements(document.get_elements_by_tag_name('entry'))
    end

    def field_values(entry)
      elements(entry.get_elements_by_tag_name('fieldValue'))
    end

    # The fieldValue element of a field in an entry (nil if the entry has none).
    def field_value(entry, field_id)
      field_values(entry).find { |element| element.get_attribute('fieldID') == field_id }
    end

    # The text of a fieldValue element, nil when it is empty (an attachment has no text).
    def value(field_value)
      return nil if field_value.nil?
      text = field_value.text_content
      text.empty? ? nil : text
    end

    # Sets a field of an entry. The export holds every field of the form, so a field the entry
    # does not hold is not on the form, and is left out.
    def set_field(entry, field_id, text)
      element = field_value(entry, field_id)
      if element.nil?
        log("The template form has no field #{field_id}; it is not set.")
      else
        set_value(element, text)
      end
    end

    # Replaces the text of a fieldValue element (nil empties it).
    def set_value(field_value, text)
      field_value.text_content = text.to_s
    end
  end
end
