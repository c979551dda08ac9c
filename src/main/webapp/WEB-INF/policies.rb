# Template access policies.
#
# A template names the policies that guard it in its "KSL Template Policy" attribute (one value
# per policy); a request template without one uses its catalog's attribute. Access is allowed
# only when none of the named policies denies it. The reasons for a denial are kept in the
# session attribute "Reasons For Denial" and the page answers 403.
#
# Inside a policy these are available:
#   catalog  - the catalog model (getName, getAttributeValues(name), ...)
#   template - the template model (getName, getAttributeValues(name), ...)
#   user     - the user's AR context (getUserName, isAdminUser, userIsMemberOfGroup(name)),
#              nil when the user is not logged in
#   deny "reason" - denies access, giving the reason
# A policy that returns false without a reason also denies access.
#
# Files under WEB-INF/policies-lib can be loaded with require.

require 'policy_helpers'
helpers PolicyHelpers

policy "Authenticated Users" do
  deny "You must be logged in to access this page." unless logged_in?
end

policy "Administrators" do
  deny "Only administrators may access this page." unless administrator?
end

policy "Deny All" do
  deny "This page is not available."
end
